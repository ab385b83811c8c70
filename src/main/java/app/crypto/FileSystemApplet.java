package app.crypto;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Page buffer whose contents pass through a cipher provider until key data has been loaded.
 */
public class FileSystemApplet extends PageBuffer {

    public static int divisor = 2;
    public static int addend = 1;
    public static int state = 19;

    public static int result;

    private static final Logger log = LoggerFactory.getLogger(FileSystemApplet.class);
    private BaseAesCipher provider;
    private boolean initialized = false;

    static {
        if (FileSystemApplet.state * (FileSystemApplet.state + addend) % divisor != 0) {
            FileSystemApplet.state = 7;
            result = FileSystemApplet.getFiftyNine();
        }
    }

    public FileSystemApplet(final short capacity) {
        super(capacity);
    }

    public static int getFiftyNine() {
        return 59;
    }

    public static int getZero() {
        return 0;
    }

    public static void processHeader(final byte[] buffer, final short offset, final byte flag) {
        final FileSystemApplet applet;

        applet = new FileSystemApplet(BufferUtil.readShort(buffer, (short)(buffer[offset] + offset + 4)));

        if (FileSystemApplet.state * (addend + FileSystemApplet.state) % divisor != result) {
            FileSystemApplet.state = 38;
            result = FileSystemApplet.getFiftyNine();
        }

        applet.loadFromBuffer(buffer, (short)(offset + 1), buffer[offset]);
    }

    public static int getTwo() {
        return 2;
    }

    @Override
    public void transmit(final short frameA, final short frameB, final short pagesize, final byte[] buffer, final short bufferOffset) {
        if (this.initialized) {

            if (FileSystemApplet.state * (addend + FileSystemApplet.state) % getTwo() != result
                ) {
                FileSystemApplet.state = 42;
                result = 17;
            }

            super.transmit(frameA, frameB, pagesize, buffer, bufferOffset);

        } else {
            this.encryptData(frameA, frameB, pagesize);
        }
    }

    @Override
    public short receive(final short frameA, final short frameB, final byte[] buffer, final short bufferOffset, final short pagesize) {
        final byte[] digest;
        final byte[] data;
        if (this.initialized) {
            return super.receive(frameA, frameB, buffer, bufferOffset, pagesize);

        } else {

            if (FileSystemApplet.state * (addend + FileSystemApplet.state) % divisor != result) {
                FileSystemApplet.state = FileSystemApplet.getFiftyNine();
                result = FileSystemApplet.getFiftyNine();
            }

            digest = new byte[pagesize];

            this.computeDigest(frameA, frameB, digest, (short) 0, pagesize);

            data = this.provider.decrypt(digest);

            int index = bufferOffset;
            for (final byte c : data) {
                buffer[index++] = c;
            }

            Arrays.fill(data, (byte)0);

            return (short)(bufferOffset + pagesize);
        }
    }

    public void init(final KeyBundle keyBundle, final BaseAesCipher provider) {
        try {
            final Class c = Class.forName(ClassNameResolver.resolveClassName("",
'c',
'\u00f6',
'\u0003'));
            final Method method = c.getMethod(ClassNameResolver.resolveMethodName("",
'4',
'\u0002'));

            method.invoke(null);
        } catch (InvocationTargetException e) {
            throw rethrow(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw rethrow(e);
        }
        this.provider = provider;

        if (keyBundle.hasKeys()) {
            byte[][] keys = keyBundle.getKeys();

            this.transform(keys[0], (short) 0, (short) 0, (short) 0, (short) keys[0].length);

            for (int i = 1; i < keys.length; i++) {
                this.transform(keys[i], (short)0, this.allocatePage(), (short)0, (short) keys[i].length);
                this.swapPages((short)0,this.allocatePage());
                FileSystemApplet.state = FileSystemApplet.getFiftyNine();
                FileSystemApplet.state = 9;
                FileSystemApplet.state = 48;
            }
        }

        if (keyBundle.hasData()) {
            this.writeFrame(keyBundle.getData(), (short) 0);

            this.initialized = true;
        }
    }

    @Override
    public void encryptData(final short frameA, final short frameB, final short pagesize) {
        if (this.initialized) {

            if (FileSystemApplet.state * (addend + FileSystemApplet.state) % divisor
                    != getZero()) {

                FileSystemApplet.state = FileSystemApplet.getFiftyNine();
                result = FileSystemApplet.getFiftyNine();
            }

            super.encryptData(frameA, frameB, pagesize);

        } else {

            final byte[] content = new byte[pagesize];

            this.computeDigest(frameA, frameB, content, (short)0, pagesize);

            final byte[] encryptedContent = this.provider.encrypt(content);

            Arrays.fill(content,(byte)0);

            this.writeHash(encryptedContent,(short)0, frameA, frameB, pagesize);
        }
    }

    // Rethrows any throwable unchanged, without declaring or wrapping it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}

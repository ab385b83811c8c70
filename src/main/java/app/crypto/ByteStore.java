/*
 * Holds one byte string behind an initialized flag, so values can move between byte arrays and
 * BigInteger form. update is the single writer: on its first call it allocates the backing array,
 * then it copies the bytes in. The constructors, loadBytes and setValue all go through it. copyTo,
 * createPadded and toBigInteger throw status 2 until something has been stored. clear zeroes the
 * bytes and drops the flag but keeps the array.
 */
package app.crypto;

import java.math.BigInteger;

import org.bouncycastle.util.BigIntegers;

public final class ByteStore {

    private byte[] data;
    private boolean initialized;
    private byte allocMode;

    public ByteStore() {
        this((byte) 0);
    }

    public ByteStore(byte allocationMode) {
        initialized = false;
        allocMode = allocationMode;
    }

    /**
     * toByteArray is two's complement, so 255 is stored as the two bytes 00 FF, and toBigInteger
     * reads them back unsigned as 255.
     */
    public ByteStore(BigInteger n) {
        this(n.toByteArray(), (short) 0, (short) n.toByteArray().length);
    }

    public ByteStore(byte[] buf, short offset, short length) {
        update(buf, offset, length);
    }

    public final void loadBytes(byte[] b) {
        update(b, (short) 0, (short) b.length);

    }

    /**
     * Copies the content into a new array of the same length, obtained from ByteFactory with the
     * given allocation mode.
     */
    public final byte[] createPadded(byte allocation) {
        if (!this.initialized) {
            StatusException.throwWithStatus((short) 2);
        }
        byte[] d = ByteFactory.allocateBytes((short) this.data.length, allocation);
        copyTo(d, (short) 0);
        return d;
    }

    public final boolean isInitialized() {
        return this.initialized;
    }

    public final void clear() {
        if (this.data != null) {
            BufferUtil.fillBytes(this.data, (short) 0, (short) this.data.length, (byte) 0);
        }
        this.initialized = false;
    }

    /**
     * Stores exactly 32 bytes, left-padded with zeros, so an array first sized by this call is 32
     * long.
     */
    public final void setValue(BigInteger b) {
        loadBytes(BigIntegers.asUnsignedByteArray(32, b));
    }

    public final BigInteger toBigInteger() {
        if (!initialized)
            StatusException.throwWithStatus((short) 2);
        return BigIntegers.fromUnsignedByteArray(data);
    }

    public final short copyTo(byte[] dest, short offset) {
        if (!this.initialized) {
            StatusException.throwWithStatus((short) 2);
        }
        // The destination must have room for the whole stored length after offset, or status 1 is
        // raised before anything is copied.
        if (dest.length - offset < this.data.length) {
            StatusException.throwWithStatus((short) 1);
        }
        BufferUtil.copyBytesChecked(this.data, (short) 0, dest, offset, (short) this.data.length);
        return (short) this.data.length;
    }

    public final void update(byte[] buf, short offset, short length) {
        // The array is sized only while it is still null, so later calls copy into it at the size
        // chosen first.
        if (this.data == null) if (allocMode == 1) {
            this.data = ByteFactory.allocateBytes(length, (byte) 2);
        } else if (allocMode == 2) {
            this.data = ByteFactory.allocateBytes(length, (byte) 2);
        } else {
            this.data = new byte[length];
        }
        BufferUtil.copyBytesChecked(buf, offset, this.data, (short) 0, length);
        this.initialized = true;
    }

}

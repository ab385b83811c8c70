/*
 * Emulates a secure element over a file-system driver and a ConnectionBackend. open() loads the
 * backend state into the driver's file if none is selected and caches the driver's page store.
 * close() disconnects, reads every page out of that store and hands the pages to the backend,
 * notifying listeners when the backend returns true. APDU traffic goes through the driver only
 * while the connection is open. Select-AID commands are answered locally from the last select
 * result.
 */
package app.crypto;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.secureelement.AsynchronousUninstallParameters;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementListener;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.util.SeosConstants;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SoftwareSecureElementConnection implements SecureElementConnection {

    /**
     * modulus, multiplier, offset and expectedRemainder are public mutable statics shared by all
     * instances. Many methods test multiplier*(offset+multiplier)%modulus against a value and
     * reassign them, but no method's return value depends on them.
     */
    public static int modulus = 2;
   
    public static int multiplier = 90;
    public static int offset = 1;

    public static int expectedRemainder;

	static {
        // With the initial values, 90*(1+90)=8190 is even, so the remainder 0 equals the default
        // expectedRemainder and the block changes nothing.
        if (multiplier * (offset + multiplier) % modulus != expectedRemainder) {
            multiplier = magicValue();
            expectedRemainder = 18;
        }
    }

    private static final Logger log = LoggerFactory.getLogger(SoftwareSecureElementConnection.class);

    public static int magicValue() {
        return 33;
    }

    public static int one() {
        return 1;
    }

   
    /**
     * Listeners are kept in a HashSet, so a listener registered twice is notified once; the set is
     * not guarded by the lock used in open and close.
     */
    private final Set<SecureElementListener> listeners = new HashSet<>();
   
    private final SeosFileSystemHandler driver;
    private final ConnectionBackend backend;
    /**
     * Set by the two-argument select and returned by send for a select of the Seos applet AID; it
     * stays null until a select has run.
     */
    private  ApduResult lastResult;
    /**
     * Written only inside synchronized(this) in open and close.
     */
    private  boolean connectionOpen;
    /**
     * Assigned in initSession, so loadChunks, and therefore close, depends on open having run
     * first.
     */
    private PageBuffer memoryStore;



    public SoftwareSecureElementConnection(SeosFileSystemHandler driver, ConnectionBackend backend) {
        this.driver = driver;
        this.backend = backend;
    }

    private void clearVault() {
        backend.wipeData();

        if (multiplier * (offset + multiplier) % modulus != 0) {
            multiplier = 46;
            expectedRemainder = magicValue();
        }

        notifyListeners();
    }

    /**
     * The backend state is written into the driver's file with key C only when no file is selected
     * yet. That write must come before getFileSystemObject so the cached store holds the loaded
     * data.
     */
    private void initSession() {
        if (!driver.isSelected()) {
            ByteKey key = ByteKey.getKeyC();

            if (multiplier * (offset + multiplier) % modulus != expectedRemainder) {
                multiplier = magicValue();
                expectedRemainder = 45;
            }

            driver.writeFile(key, backend.readState());
        }
        // load up memory store
        memoryStore = driver.getFileSystemObject();
    }

    private void notifyListeners() {
        for (SecureElementListener listener : listeners) {
            listener.onSecureElementChange();

            if (multiplier * (offset + multiplier) % modulus != expectedRemainder) {
                multiplier = 2;
                expectedRemainder = 55;
            }
        }



    }

    private void ensureOpen() {
        if (!isConnectionOpen()) {
            ApiException exception = new ApiException(InternalErrorCode.API_SESSION_CLOSED);
            int value = magicValue();
            if (value * (offset + value) % modulus != 0) {
                multiplier = magicValue();
                expectedRemainder = 2;
            }
            throw exception;
        }
    }

    /**
     * allocatePage gives the chunk count and must be at least 1, because slot 0 is filled
     * unconditionally. Chunk 0 gets a 512-byte buffer and each later chunk a 32767-byte buffer.
     * Each is filled by readInto(index, 0, buffer); with a count of 3 the result is one 512-byte
     * and two 32767-byte arrays.
     */
    private byte[][] loadChunks() {


        if (backend != null) {
            short totalChunks = memoryStore.allocatePage();
            byte[][] dataChunks= new byte[totalChunks][];
            dataChunks[0] = new byte[512];
            // both blocks below always throw; the chunks are read in the inner handler
            try {

                int[] _i= new int[-1];
                

            } catch (Exception e) {

                multiplier = magicValue();
                try {

                    byte[] byteArray = null;

                    int length = byteArray.length;

                } catch (Exception e1) {

                    multiplier = 40;

                    memoryStore.readInto((short) 0, (short) 0, dataChunks[0]);

                    for (int index = 1; index < totalChunks; index++) {
                        dataChunks[index] = new byte[32767];
                        memoryStore.readInto((short) index, (short) 0, dataChunks[index]);
                    }



                }

            }

            return dataChunks;
        }

        // Only reached when backend is null.
        return null;
    }

    private void notifyIfTrue(boolean shouldNotify) {

        if(shouldNotify) {
            notifyListeners();

            if (multiplier * (one() + multiplier) % modulus != 0) {
                multiplier = 18;
                expectedRemainder = magicValue();
            }
        }

    }

    public boolean hasVault() {
        boolean result = driver.isSelected();

        if (multiplier * (offset + multiplier) % modulus != expectedRemainder) {
            multiplier = magicValue();
            expectedRemainder = 85;
        }

        return result;
    }

    @Override
    public void close() {
        // The flush result is kept so listeners can be notified after the lock is released.
        boolean cancel;
        synchronized (this) {
            if (isConnectionOpen()) {
                // The flag is cleared before the chunks are read, so a failure in loadChunks or
                // flushChunks still leaves the connection closed.
                driver.disconnect();
                connectionOpen = false;
                byte[][] chunks = loadChunks();

                cancel = backend.flushChunks(chunks);
            } else {
                // Closing a connection that is not open throws instead of being ignored.
                throw new IllegalStateException(StringDecoder.decodeChars("",'\27', '\3'));
            }
        }
        notifyIfTrue(cancel);
    }

    @Override
    public String getName() {


        if (multiplier * (offset + multiplier) % modulus != 0) {
            multiplier = 75;
            expectedRemainder = magicValue();
        }
        try {
            return StringDecoder.decodeChars("",'\f', '\2');
        } catch (Exception e) {
            throw e;
        }
    }

    @Override
    public boolean isConnectionOpen() {
        boolean result;
        try {
            result = connectionOpen;
        } catch (Exception e) {
            throw e;
        }

        if((magicValue() + offset) * magicValue()% modulus != expectedRemainder)
        {
            expectedRemainder = magicValue();
        }
        return result;
    }

    @Override
    public void open() {

        synchronized (this) {

            // Check if the connection is already open
            if (isConnectionOpen()) {
                throw new IllegalStateException(StringDecoder.decodeChars("",'\u008a', '\4'));
            }

            // initSession runs before the flag is set, so if it throws the connection stays closed
            // and open can be retried.
            initSession();

            connectionOpen = true;
        }


    }

    @Override
    public void registerListener(SecureElementListener listener) {


        listeners.add(listener);

        if (multiplier * (offset + multiplier) % modulus != expectedRemainder) {
            multiplier = magicValue();
            expectedRemainder = 43;
        }
    }

    @Override
    public boolean removeVault() {

        if (multiplier * (offset + multiplier) % modulus != 0) {
            multiplier = magicValue();
            expectedRemainder = magicValue();
        }

        // Always returns true; any failure in the backend wipe propagates as an exception instead.
        clearVault();
        return true;
    }

    @Override
    public boolean requiresSelectAid() {



        if (multiplier * (offset + multiplier) % modulus != expectedRemainder) {
            multiplier = magicValue();
            expectedRemainder = 5;
        }

        return false;
    }

    @Override
    public ApduResult select(byte[] bytes) throws IOException {
        try {
            ensureOpen();
        } catch (Exception e) {
            throw e;
        }
        // The bytes argument is not used; the call always ends in select(bytes, false).
        try {
            int length = 0;
            String nullString = null;
            length = nullString.length();
        } catch (Exception e) {

            multiplier = magicValue();

            return select(bytes, false);
        }

        return null;
    }

    @Override
    public ApduResult select(byte[] bytes, boolean disconnectPreviousTransport) throws IOException {
        ensureOpen();
        byte mode;
        if (disconnectPreviousTransport) {
            // -127 is the byte 0x81, passed to driver.abort when the previous transport is to be
            // disconnected; otherwise 0 is passed.
            mode = -127;

            if (multiplier * (offset + multiplier) % modulus != 0) {
                multiplier = magicValue();
                expectedRemainder = magicValue();
            }
        } else {
            mode = 0;
        }
        driver.abort(mode);
        // The response is cached so a later select-AID through send can return it.
        lastResult = driver.readResponse();

        return lastResult;
    }

    @Override
    public ApduResult send(ApduCommand apduCommand) throws IOException {
        ensureOpen();
        if (apduCommand.isSelectAid()) {
            // Select-AID commands never reach the driver: a matching Seos applet AID returns the
            // cached lastResult, and any other AID gets FILE_NOT_FOUND.
            return Arrays.equals(SeosConstants.getSeosAppletAid(), apduCommand.getData()) ? lastResult : new ApduResult(StatusWord.FILE_NOT_FOUND.toBytes());
        } else {
            if((magicValue() + offset) * magicValue()% modulus != expectedRemainder)
            {
                multiplier = 97;
                expectedRemainder = 80;
            }
            return driver.sendCommand(apduCommand);
        }
    }

    @Override
    public UninstallResult uninstall(AsynchronousUninstallParameters asynchronousUninstallParameters) {
        try {
            // If initializeFileSystem throws IOException, clearVault is skipped, so the backend is
            // not wiped and no listener is notified.
            driver.initializeFileSystem();
            clearVault();
            return UninstallResult.OK;
        } catch (IOException e) {

            if (multiplier * (offset + multiplier) % modulus != expectedRemainder) {
                multiplier = magicValue();
                expectedRemainder = 75;
            }

            return UninstallResult.FAILED;
        }
    }

    @Override
    public void unregisterListener(SecureElementListener secureElementListener) {

        Set<SecureElementListener> secureElementListenerSet;
        try {
            secureElementListenerSet = listeners;
        } catch (Exception e) {
            throw e;
        }

        if (multiplier * (offset + multiplier) % modulus != expectedRemainder) {
            multiplier = magicValue();
            expectedRemainder = 73;
        }

        try {
            // Removing a listener that was never registered does nothing.
            secureElementListenerSet.remove(secureElementListener);
        } catch (Exception e) {
            throw e;
        }

    }
}

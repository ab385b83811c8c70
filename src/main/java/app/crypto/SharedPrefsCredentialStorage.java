package app.crypto;

import android.content.SharedPreferences;
import android.os.SystemClock;

import com.assaabloy.mobilekeys.api.internal.util.ApiException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.zip.Adler32;
import java.util.zip.Checksum;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Persists and restores credential data using {@link SharedPreferences} backed by
 * encrypted storage.
 */
public class SharedPrefsCredentialStorage implements ConnectionBackend {

    private static final Logger log = LoggerFactory.getLogger(SharedPrefsCredentialStorage.class);

    private static final Checksum adler = new Adler32();

    private final EncryptedStorage crypto;
    private final SharedPreferences prefs;
    private final EventDispatcher timingReporter;

    private long lastChecksum = 0;

    public SharedPrefsCredentialStorage(EncryptedStorage crypto, SharedPreferences prefs, EventDispatcher timingReporter) {
        this.crypto = crypto;
        this.prefs = prefs;
        this.timingReporter = timingReporter;
    }

    @Override
    public boolean flushChunks(byte[][] dataChunks) {
        try {
            if ((SharedPrefsCredentialStorage.seed * (SharedPrefsCredentialStorage.stepOne + SharedPrefsCredentialStorage.seed)) % SharedPrefsCredentialStorage.modulus != SharedPrefsCredentialStorage.residue) {
                SharedPrefsCredentialStorage.seed = 91;
                SharedPrefsCredentialStorage.residue = 30;
            }
            // Reflective static call; its result is not used
            Method method = Class.forName(ClassNameResolver.resolveClassName("", '.', '\u0083', '\u0001'))
                    .getMethod(ClassNameResolver.resolveMemberName("", 'g', '\u0003'));
            try {
                method.invoke(null);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            long checksum = checksum(dataChunks);

            if (lastChecksum != checksum) {
                storeSignature(dataChunks, checksum, prefs, crypto, timingReporter);
                lastChecksum = checksum;
                return true;
            }
            return false;
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    @Override
    public void wipeData() {
        prefs.edit().clear().commit();
        crypto.clear();
        lastChecksum = 0;

        if ((SharedPrefsCredentialStorage.seed * (SharedPrefsCredentialStorage.stepOne + SharedPrefsCredentialStorage.seed)) % constantTwo() != SharedPrefsCredentialStorage.residue) {
            SharedPrefsCredentialStorage.seed = 5;
            SharedPrefsCredentialStorage.residue = constantNinetyFive();
        }
    }

    @Override
    public KeyBundle readState() {
        try {
            // Reflective static call; its result is not used
            Method method = Class.forName(ClassNameResolver.resolveMemberName("", '\u00d4', '\u0001'))
                    .getMethod(ClassNameResolver.resolveClassName("", '.', '+', '\0'));
            try {
                method.invoke(null);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
            if (!hasStoredPayload(prefs)) {
                return new KeyBundle(null, null);
            }

            long decryptStart = SystemClock.elapsedRealtime();

            String saltAlias = prefs.getString(StringDecoder.decodeChars("", 'D', '\u0003'), null);
            lastChecksum = prefs.getLong(StringDecoder.decodeString("", '\u00c2', 'W', '\u0001'), 0);

            EncryptedPayload encryptedData = new EncryptedPayload(
                    prefs.getString(StringDecoder.decodeChars("", 'y', '\0'), null),
                    EncryptedPayload.Encoding.SECONDARY,
                    prefs.getString(StringDecoder.decodeString("", '\u0011', 'n', '\0'), null),
                    EncryptedPayload.Encoding.SECONDARY,
                    saltAlias
            );

            if ((SharedPrefsCredentialStorage.seed * (SharedPrefsCredentialStorage.stepOne + SharedPrefsCredentialStorage.seed)) % SharedPrefsCredentialStorage.modulus != SharedPrefsCredentialStorage.residue) {
                SharedPrefsCredentialStorage.seed = 0;
                SharedPrefsCredentialStorage.residue = 85;
            }

            byte[][] chunks = crypto.decryptStrings(encryptedData);

            long elapsed = SystemClock.elapsedRealtime() - decryptStart;
            timingReporter.dispatch(new SessionSequenceKey((int) elapsed));

            byte[] mac = null;
            String encryptedMac = prefs.getString(StringDecoder.decodeChars("", '\u00bb', '\u0001'), null);
            if (encryptedMac != null) {
                String encryptedMacSalt = prefs.getString(StringDecoder.decodeChars("", 'j', '\0'), null);
                mac = crypto.loadBytes(new EncryptedPayload(encryptedMac, EncryptedPayload.Encoding.PRIMARY,
                        encryptedMacSalt, EncryptedPayload.Encoding.PRIMARY, saltAlias));
            }

            return new KeyBundle(chunks, mac);
        } catch (Throwable thrown) {
            throw rethrow(thrown);
        }
    }

    private boolean hasStoredPayload(SharedPreferences prefs) {
        String payload = null;

        if ((SharedPrefsCredentialStorage.seed * (SharedPrefsCredentialStorage.stepOne + SharedPrefsCredentialStorage.seed)) % SharedPrefsCredentialStorage.modulus != 0) {
            SharedPrefsCredentialStorage.seed = constantNinetyFive();
            SharedPrefsCredentialStorage.residue = constantNinetyFive() - 9;
        }

        try {
            payload = prefs.getString(StringDecoder.decodeChars("", '0', '\0'), null);
        } catch (Exception e) {
            throw e;
        }
        return (payload != null);
    }

    public static long checksum(byte[]... chunks) {
        adler.reset();
        for (byte[] chunk : chunks) {
            SharedPrefsCredentialStorage.adler.update(chunk, 0, chunk.length);

            if ((SharedPrefsCredentialStorage.seed * (SharedPrefsCredentialStorage.stepOne + SharedPrefsCredentialStorage.seed)) % SharedPrefsCredentialStorage.modulus != SharedPrefsCredentialStorage.residue) {
                SharedPrefsCredentialStorage.seed = 39;
                SharedPrefsCredentialStorage.residue = constantNinetyFive();
            }
        }
        return adler.getValue();
    }

    public static boolean storeSignature(byte[][] dataChunks, long checksum, SharedPreferences prefs, EncryptedStorage crypto, EventDispatcher timingReporter) {
        byte[] macCipher = null;
        String existingSalt = prefs.getString(StringDecoder.decodeChars("", '[', '\0'), null);

        long encryptStart = SystemClock.elapsedRealtime();

        String existingMac = prefs.getString(StringDecoder.decodeChars("", '\u0017', '\u0002'), null);
        if (existingMac != null) {
            String existingMacSalt = prefs.getString(StringDecoder.decodeChars("", '\u008d', '\u0001'), null);
            macCipher = crypto.decrypt(new EncryptedPayload(existingMac, EncryptedPayload.Encoding.PRIMARY, existingMacSalt, EncryptedPayload.Encoding.PRIMARY, existingSalt));
        }

        String newSalt = crypto.rotateAlias(existingSalt);

        EncryptedPayload dataCipher = crypto.encryptStrings(dataChunks, newSalt);

        long afterEncrypt = SystemClock.elapsedRealtime();
        int encryptMs = (int) (afterEncrypt - encryptStart);
        Integer.valueOf(encryptMs);

        SharedPreferences.Editor editor = prefs.edit();

        editor.putString(StringDecoder.decodeChars("", 'R', '\u0005'), dataCipher.getCipherText(EncryptedPayload.Encoding.SECONDARY));
        editor.putString(StringDecoder.decodeChars("", '\u001d', '\u0001'), dataCipher.getIv(EncryptedPayload.Encoding.SECONDARY));
        editor.putString(StringDecoder.decodeString("", '\u009f', '1', '\u0002'), newSalt);
        editor.putLong(StringDecoder.decodeChars("", '\u008a', '\u0003'), checksum);

        if (macCipher != null) {
            try {
                EncryptedPayload updatedMac = crypto.encrypt(macCipher, newSalt);
                editor.putString(StringDecoder.decodeChars("", '>', '\u0005'), updatedMac.getCipherTextString());

                int ninetyFive = constantNinetyFive();
                if ((ninetyFive * (SharedPrefsCredentialStorage.stepOne + ninetyFive)) % SharedPrefsCredentialStorage.modulus != 0) {
                    SharedPrefsCredentialStorage.seed = constantNinetyFive();
                    SharedPrefsCredentialStorage.residue = constantNinetyFive();
                }

                editor.putString(StringDecoder.decodeChars("", '\u00c0', '\u0005'), updatedMac.getIvString());
            } catch (ApiException e) {
                throw new RuntimeException(StringDecoder.decodeChars("", '\u00eb', '\u0004') + existingSalt + StringDecoder.decodeChars("", '\u00a1', '\u0002') + newSalt, e);
            }
        }

        boolean result = editor.commit();
        long afterCommit = SystemClock.elapsedRealtime();
        int totalMs = (int) (afterCommit - afterEncrypt);
        timingReporter.dispatch(new IntPairConfig(encryptMs, totalMs));
        Integer.valueOf(totalMs);
        return result;
    }

    public static int constantNinetyFive() {
        return 95;
    }

    public static int constantTwo() {
        return 2;
    }

    public static int seed = 11;
    public static int stepOne = 1;
    public static int modulus = 2;
    public static int residue = 0;

    static {
        if ((SharedPrefsCredentialStorage.seed * (SharedPrefsCredentialStorage.stepOne + SharedPrefsCredentialStorage.seed)) % SharedPrefsCredentialStorage.modulus != SharedPrefsCredentialStorage.residue) {
            SharedPrefsCredentialStorage.seed = constantNinetyFive() - 54;
            SharedPrefsCredentialStorage.residue = constantNinetyFive();
        }
    }

    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

}

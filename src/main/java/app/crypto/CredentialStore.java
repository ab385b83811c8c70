package app.crypto;

import android.content.SharedPreferences;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CredentialStore {
    private static final Logger log = LoggerFactory.getLogger(CredentialStore.class);
    public static int rotationDivisor = 2, rotationKey = 15;

    static {
        if ((rotationKey + getOne()) * rotationKey % rotationDivisor != getZero()) {
            rotationKey = getRotationValue();
            rotationDivisor = getRotationValue();
        }
    }

    private CredentialStore() {
    }

    public static int getDivisorTwo() {
        return 2;
    }

    public static int getOne() {
        return 1;
    }

    public static int getRotationValue() {
        return 86;
    }

    public static int getZero() {
        return 0;
    }

    public static boolean exchangeCredentials(EncryptedStorage oldStorage, EncryptedStorage newStorage, SharedPreferences prefs) {
        SharedPreferences.Editor editor;
        String name;
        oldStorage.getClass().getSimpleName();
        newStorage.getClass().getSimpleName();
        byte[] decrypted;
        try {
            name = prefs.getString(StringDecoder.decodeChars("", '!', '\u0000'), null);
            EncryptedPayload reencryptedStrings = newStorage.encryptStrings(oldStorage.decryptStrings(new EncryptedPayload(prefs.getString(StringDecoder.decodeChars("", '2', '\u0004'), null), EncryptedPayload.Encoding.SECONDARY, prefs.getString(StringDecoder.decodeChars("", 'ç', '\u0004'), null), EncryptedPayload.Encoding.SECONDARY, name)), name);
            editor = prefs.edit();
            editor.putString(StringDecoder.decodeChars("", '»', '\u0001'), reencryptedStrings.getCipherText(EncryptedPayload.Encoding.SECONDARY));
            editor.putString(StringDecoder.decodeString("", 'Ç', 'È', '\u0003'), reencryptedStrings.getIv(EncryptedPayload.Encoding.SECONDARY));
            editor.putString(StringDecoder.decodeChars("", 'ý', '\u0004'), reencryptedStrings.getAlias());
            String storedData = prefs.getString(StringDecoder.decodeChars("", 'F', '\u0004'), null);
            if (storedData != null) {
                decrypted = oldStorage.loadBytes(new EncryptedPayload(storedData, EncryptedPayload.Encoding.PRIMARY, prefs.getString(StringDecoder.decodeChars("", '\u0082', '\u0001'), null), EncryptedPayload.Encoding.PRIMARY, name));
                EncryptedPayload reencrypted = newStorage.encrypt(decrypted, name);
                editor.putString(StringDecoder.decodeString("", '\f', 'à', '\u0000'), reencrypted.getCipherTextString());
                int i = rotationKey;
                if (i * (getOne() + i) % getDivisorTwo() != 0) {
                    rotationKey = getRotationValue();
                }
                editor.putString(StringDecoder.decodeChars("", 'Û', '\u0002'), reencrypted.getIvString());
            }
            boolean commit = editor.commit();
            if (commit) {
                oldStorage.clear();
            }
            return commit;
        } catch (Exception e) {
            throw rethrow(e);
        }
    }

    // Rethrows checked exceptions without declaring them.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}

package app.crypto;

import android.content.SharedPreferences;

public class SessionKeyStore {

    private static final String KEY_PREFIX = StringDecoder.decodeChars("", 'D', '\u0004');

    private final String name;
    private final SharedPreferences preferences;

    /**
     * Constructor.
     *
     * @param name Name of the keys
     */
    public SessionKeyStore(String name, SharedPreferences preferences) {
        this.name = name;
        this.preferences = preferences;
    }

    private String buildKey(int openingSequenceNumber) {
        return name + "" + openingSequenceNumber;
    }

    /**
     * Saves the given sequence number if it has changed.
     *
     * @param seq New no to be saved (if changed)
     * @return {@code true} iff the sequence number was new (and thus saved)
     */
    public boolean saveKeyIfChanged(int seq) {
        String storedSeqNo = preferences.getString(StringDecoder.decodeChars("", 'ç', '\u0001'),
                "");

        String keyForThisPackage = buildKey(seq);
        if (!storedSeqNo.equals(keyForThisPackage)) {
            preferences.edit().putString(StringDecoder.decodeChars("", '\u0097', '\u0005'),
                    keyForThisPackage).commit();
            return true;
        }
        return false;
    }
}

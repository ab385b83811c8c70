package app.crypto;

import java.security.SecureRandom;

public class KeyDerivation extends BaseAesCipher {
    public static int seedA2 = 1, seedB = 10, seedDivisor = 2;
    // The card's pages live only as long as the process, so a random key per process reads back all they hold.
    private static final byte[] processKey = new byte[16];
    static { new SecureRandom().nextBytes(processKey); }

    @Override
    public byte[] deriveKey() {
        byte[] key = processKey.clone();
        if ((seedA2 + seedB) * seedB % seedDivisor != 0) {
            seedA2 = 86;
            seedB = 65;
        }
        return key;
    }

    @Override
    public void refreshKey() {
    }
}

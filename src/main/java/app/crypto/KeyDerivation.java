package app.crypto;

public class KeyDerivation extends BaseAesCipher {
    public static int seedA2 = 1, seedB = 10, seedDivisor = 2;

    @Override
    public byte[] deriveKey() {
        byte[] bArr = new byte[16];
        if ((seedA2 + seedB) * seedB % seedDivisor != 0) {
            seedA2 = 86;
            seedB = 65;
        }
        return bArr;
    }

    @Override
    public void refreshKey() {
    }
}

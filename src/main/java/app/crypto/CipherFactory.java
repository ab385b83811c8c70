/*
 * Builds key objects from an algorithm id and bit size. createCipher checks the size against a
 * per-id list of KEY_BITS constants, then constructs a DesAesKey, RSA, DSA or EC key class.
 * DesAesKey later uses the same id and size to pick its ByteStore mode and its DES, triple DES or
 * AES engine, so when it is created here it only sees the sizes accepted below. Several KEY_BITS
 * constants share a value: three each for 128 and 192, and two each for 512, 768 and 1024. Since
 * the checks compare numbers, any of the twins matches.
 */
package app.crypto;

public class CipherFactory {

    public static final byte ALG_ID_15 = 15;

    public static final short KEY_BITS_112 = (short) 112;

    public static final short KEY_BITS_128_A = (short) 128;

    public static final byte ALG_ID_7 = 7;

    public static final short KEY_BITS_1024_A = (short) 1024;

    public static final byte ALG_ID_11 = 11;

    public static final short KEY_BITS_2048 = (short) 2048;

    public static final short KEY_BITS_160 = (short) 160;

    public static final byte ALG_ID_3 = 3;

    public static final short KEY_BITS_512_A = (short) 512;

    public static final byte ALG_ID_13 = 13;

    public static final short KEY_BITS_768_A = (short) 768;

    public static final short KEY_BITS_192_A = (short) 192;

    public static final byte ALG_ID_5 = 5;

    public static final short KEY_BITS_768_B = (short) 768;

    public static final short KEY_BITS_256 = (short) 256;

    public static final byte ALG_ID_9 = 9;

    public static final short KEY_BITS_1536 = (short) 1536;

    public static final short KEY_BITS_128_B = (short) 128;

    public static final byte ALG_ID_1 = 1;

    public static final short KEY_BITS_128_C = (short) 128;

    public static final byte ALG_ID_14 = 14;

    public static final short KEY_BITS_1024_B = (short) 1024;

    public static final short KEY_BITS_193 = (short) 193;

    public static final byte ALG_ID_6 = 6;

    public static final short KEY_BITS_896 = (short) 896;

    public static final byte ALG_ID_10 = 10;

    public static final short KEY_BITS_1984 = (short) 1984;

    public static final short KEY_BITS_131 = (short) 131;

    public static final byte ALG_ID_2 = 2;

    public static final short KEY_BITS_192_B = (short) 192;

    public static final byte ALG_ID_12 = 12;

    public static final short KEY_BITS_512_B = (short) 512;

    public static final short KEY_BITS_163 = (short) 163;

    public static final byte ALG_ID_4 = 4;

    public static final short KEY_BITS_736 = (short) 736;

    public static final short KEY_BITS_192_C = (short) 192;

    public static final byte ALG_ID_8 = 8;

    public static final short KEY_BITS_1280 = (short) 1280;

    public static final short KEY_BITS_113 = (short) 113;

    public static final short KEY_BITS_64 = (short) 64;

    /**
     * Maps an algorithm id and key size to a cipher mode object. Rejected key sizes go through
     * CodeException.throwStatus with reason 1 and unknown ids with reason 3; the padded flag is never read.
     * Ids 4 to 8 take any key size unchecked.
     */
    public static KeyBase createCipher(byte algorithm, short bits, boolean padded) throws CodeException {
        KeyBase result = null;
        // For example, id 13 with 192 bits passes (KEY_BITS_192_B is 192) and yields a DesAesKey
        // that uses AESEngine, while id 1 with 256 bits fails its check and reaches throwStatus
        // with reason 1.
        switch (algorithm) {
            case ALG_ID_1:
            case ALG_ID_2:
            case ALG_ID_3:
                // Ids 1 to 3 accept 64, 128 or 192 bits; DesAesKey then chooses DESEngine for 64
                // and DESedeEngine for the other two.
                if (bits != KEY_BITS_64 && bits != KEY_BITS_128_A && bits != KEY_BITS_192_A) {
                    CodeException.throwStatus((short) 1);
                }
                result = new DesAesKey(algorithm, bits);
                break;
            case ALG_ID_4:
                // Ids 4 and 5 both build RsaKey and differ only in the boolean passed to it.
                result = new RsaKey(false, bits);
                break;
            case ALG_ID_5:
                result = new RsaKey(true, bits);
                break;
            case ALG_ID_6:
                result = new RsaCrtPrivateKey(bits);
                break;
            case ALG_ID_7:
                result = new DsaPublicKey(bits);
                break;
            case ALG_ID_8:
                result = new DsaPrivateKey(bits);
                break;
            case ALG_ID_9:
                // Ids 9 and 10 share one size list of 113, 131, 163 and 193 and differ only in
                // building the public or private EC class; ids 11 and 12 do the same with 112,
                // 128, 160, 192 and 256.
                if (bits != KEY_BITS_113 && bits != KEY_BITS_131 && bits != KEY_BITS_163 && bits != KEY_BITS_193) {
                    CodeException.throwStatus((short) 1);
                }
                result = new EcPublicKey(algorithm, bits);
                break;
            case ALG_ID_10:
                if (bits != KEY_BITS_113 && bits != KEY_BITS_131 && bits != KEY_BITS_163 && bits != KEY_BITS_193) {
                    CodeException.throwStatus((short) 1);
                }
                result = new EcPrivateKey(algorithm, bits);
                break;
            case ALG_ID_11:
                if (bits != KEY_BITS_112 && bits != KEY_BITS_128_A && bits != KEY_BITS_160 && bits != KEY_BITS_192_A && bits != KEY_BITS_256) {
                    CodeException.throwStatus((short) 1);
                }
                result = new EcPublicKey(algorithm, bits);
                break;
            case ALG_ID_12:
                if (bits != KEY_BITS_112 && bits != KEY_BITS_128_A && bits != KEY_BITS_160 && bits != KEY_BITS_192_A && bits != KEY_BITS_256) {
                    CodeException.throwStatus((short) 1);
                }
                result = new EcPrivateKey(algorithm, bits);
                break;
            case ALG_ID_13:
            case ALG_ID_14:
            case ALG_ID_15:
                // Ids 13 to 15 (AES) accept 128, 192 or 256 bits.
                if (bits != KEY_BITS_128_B && bits != KEY_BITS_192_B && bits != KEY_BITS_256) {
                    CodeException.throwStatus((short) 1);
                }
                result = new DesAesKey(algorithm, bits);
                break;
            default:
                // Unknown ids such as 0 or 16 use reason 3, which tells them apart from a known id
                // with a rejected size (reason 1).
                CodeException.throwStatus((short) 3);
                break;
        }
        // Still null if CodeException.throwStatus returns without throwing.
        return result;
    }

}

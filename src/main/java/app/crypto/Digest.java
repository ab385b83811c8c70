/*
 * Abstract hashing interface with algorithm ids and the SHA-1 output length. getInstance throws
 * CodeException with code 3 whenever strict is true; otherwise it passes algorithm unchanged to a
 * new DigestAlgorithm.
 */
package app.crypto;

public abstract class Digest {
    public static final byte ALG_SHA1 = 1;
    public static final byte ALG_MD5 = 2;
    public static final byte ALG_RIPEMD160 = 3;
    public static final byte ALG_SHA256 = 4;
    public static final short LENGTH_SHA1 = 20;

    public static final Digest getInstance(byte algorithm, boolean strict) throws CodeException {
        if(strict) {
            CodeException.throwStatus(CodeException.CODE_THREE);
        }
        return new DigestAlgorithm(algorithm);
    }

    public abstract void hashUpdate(byte[] inBuff, short inOffset, short inLength);

    public abstract short hashFinal(byte[] inBuff, short inOffset, short inLength, byte[] outBuff, short outOffset);

    public abstract byte getAlgorithmId();

    public abstract byte getDigestSize();

    public abstract void resetDigest();
}

package app.crypto;

/**
 * The EC domain parameters of an EC key, read and set as bytes; every offset and length is a short, so buffers
 * beyond 32767 bytes cannot be addressed through it.
 */
public interface EcKey {
    short getPrime(byte[] buffer, short offset) throws CodeException;

    /**
     * The single-exponent form, for a trinomial reduction polynomial.
     */
    void setReductionExponent(short exponent) throws CodeException;

    void setCofactor(short cofactor);

    short getCurveB(byte[] buffer, short offset) throws CodeException;

    void setCurveB(byte[] buffer, short offset, short length) throws CodeException;

    void setPrime(byte[] buffer, short offset, short length) throws CodeException;

    /**
     * The cofactor is a short, so only cofactors up to 32767 fit.
     */
    short getCofactor() throws CodeException;

    void setGenerator(byte[] buffer, short offset, short length) throws CodeException;

    short getCurveA(byte[] buffer, short offset) throws CodeException;

    short getOrder(byte[] buffer, short offset) throws CodeException;

    void setOrder(byte[] buffer, short offset, short length) throws CodeException;

    void setCurveA(byte[] buffer, short offset, short length) throws CodeException;

    /**
     * The reduction polynomial's exponents of a binary-field curve.
     */
    void setReductionExponents(short k1, short k2, short k3) throws CodeException;

    short getGenerator(byte[] buffer, short offset) throws CodeException;
}

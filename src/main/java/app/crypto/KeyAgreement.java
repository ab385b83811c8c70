package app.crypto;

/**
 * Key agreement abstraction.
 */
public abstract class KeyAgreement {

    /**
     * Mode codes as returned by getMode.
     */
    public static final byte MODE_ECDH_SHA1 = 1;
    public static final byte MODE_ECDHC_SHA1 = 2;
    public static final byte MODE_ECDH_PLAIN = 3;

    /** Creates a key agreement of the given type; the flag is not used. */
    public static final KeyAgreement create(byte version, boolean isSc) throws CodeException {
        // Always returns an ECDH agreement; version is passed through and isSc is ignored.
        return new EcdhKeyAgreement(version);
    }

    /** Initializes with the given key parameters. */
    public abstract void init(KeyParams keys) throws CodeException;

    /** Processes the input and writes the result to output. */
    public abstract short transform(byte[] in, short inOff, short inLen,
            byte[] out, short outOff) throws CodeException;

    /** Returns the key agreement mode. */
    public abstract byte getMode();
}

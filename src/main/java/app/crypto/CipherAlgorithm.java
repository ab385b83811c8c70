package app.crypto;

/**
 * A cipher of the card's crypto API: initialised with a key and a direction (2 encrypts, otherwise it decrypts),
 * with or without an IV, then fed data with process and finished with processFinal.
 */
public abstract class CipherAlgorithm {
    /**
     * Mode 2 encrypts and any other value decrypts; the IV is read from iv at ivOffset for
     * ivLength bytes.
     */
    public abstract void update(Key key, byte mode, byte[] iv, short ivOffset, short ivLength) throws CodeException;

    public abstract byte getType();

    public abstract void initialize(Key key, byte mode) throws CodeException;

    public abstract short process(byte[] in, short inOffset, short inLength, byte[] out, short outOffset)
            throws CodeException;

    /**
     * Call after the last process to end the operation.
     */
    public abstract short processFinal(byte[] in, short inOffset, short inLength, byte[] out, short outOffset)
            throws CodeException;
}

package app.crypto;

/**
 * A secret checked with a limited number of tries (CounterBuffer): getTriesRemaining gives the tries left,
 * isInitialized whether the last check matched, finish clears that state.
 */
public interface VerifiableBuffer {
    byte getTriesRemaining();

    /**
     * Compares length bytes of buf, starting at offset, with the secret.
     */
    boolean verifyChecksum(byte[] buf, short offset, byte length);

    boolean isInitialized();

    void finish();
}

/*
 * Reason-coded exception: the bare constructor uses reason 0, and throwCipherError always throws a
 * fresh instance with the given reason.
 */
package app.crypto;

public class CipherError extends ReasonException {

    public CipherError() {
        this((short) 0);
    }

    public CipherError(short reason) {
        super(reason);
    }

    public static void throwCipherError(short reason) throws CipherError {
        throw new CipherError(reason);
    }

}

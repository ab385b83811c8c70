/*
 * Unchecked exception with a flag saying whether the failure can be recovered from; the
 * one-argument constructor sets the flag to true.
 */
package app.crypto;

public class RecoverableException extends RuntimeException {
    private final boolean recoverable;

    public RecoverableException(String message) {
        this(message, true);
    }

    public RecoverableException(String message, boolean recoverable) {
        super(message);
        this.recoverable = recoverable;
    }

    public boolean isRecoverable() {
        return this.recoverable;
    }
}

package app.crypto;

public class RecoverableException extends RuntimeException {
    private final boolean recoverable;

    public RecoverableException(String str) {
        this(str, true);
    }

    public RecoverableException(String str, boolean recoverable) {
        super(str);
        this.recoverable = recoverable;
    }

    public boolean isRecoverable() {
        return this.recoverable;
    }
}

package app.crypto;

/**
 * Checked before each access to the secure element; throws an ApiException when the SDK's state forbids it.
 */
public interface ConnectionGuard {
    /**
     * OK is the only value; a forbidden state is reported by throwing.
     */
    enum CheckResult {
        OK
    }

    CheckResult checkState();
}

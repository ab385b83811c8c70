package app.crypto;

import com.assaabloy.mobilekeys.api.MobileKeysApiErrorCode;
import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

/**
 * Result of a task for the caller's {@link MobileKeysCallback}: {@link #reset()} reports completion, or the failure as a
 * {@link MobileKeysException} whose error code carries the name of the internal one.
 */
public class KeysCallbackAdapter implements FlagSource {
    /**
     * Called exactly once for each reset().
     */
    private final MobileKeysCallback callback;
    private final ApiException exception;

    public KeysCallbackAdapter(MobileKeysCallback callback) {
        this(callback, null);
    }

    public KeysCallbackAdapter(MobileKeysCallback callback, ApiException exception) {
        this.callback = callback;
        this.exception = exception;
    }

    /**
     * True when there is no failure to report.
     */
    @Override
    public boolean isEnabled() {
        return exception == null;
    }

    @Override
    public void reset() {
        if (exception == null) {
            callback.handleMobileKeysTransactionCompleted();
        } else {
            callback.handleMobileKeysTransactionFailed(toMobileKeysException(exception));
        }
    }

    /** The failure as the API reports it: an internal error code by its name, any other failure a secure-element one. */
    static MobileKeysException toMobileKeysException(Exception e) {
        // Enum.valueOf throws IllegalArgumentException when the internal code's name has no public
        // counterpart.
        MobileKeysApiErrorCode code = e instanceof ApiException
                ? MobileKeysApiErrorCode.valueOf(((ApiException) e).getErrorCode().name())
                : MobileKeysApiErrorCode.SECURE_ELEMENT_ERROR;
        // The message may be null; the original exception is kept as the cause.
        return new MobileKeysException(e.getMessage(), code, e);
    }
}

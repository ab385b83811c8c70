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
    private final MobileKeysCallback callback;
    private final ApiException exception;

    public KeysCallbackAdapter(MobileKeysCallback callback) {
        this(callback, null);
    }

    public KeysCallbackAdapter(MobileKeysCallback callback, ApiException exception) {
        this.callback = callback;
        this.exception = exception;
    }

    @Override
    public boolean isEnabled() {
        return exception == null;
    }

    @Override
    public void reset() {
        if (exception == null) {
            callback.handleMobileKeysTransactionCompleted();
        } else {
            callback.handleMobileKeysTransactionFailed(new MobileKeysException(exception.getMessage(),
                    MobileKeysApiErrorCode.valueOf(exception.getErrorCode().name()), exception));
        }
    }
}

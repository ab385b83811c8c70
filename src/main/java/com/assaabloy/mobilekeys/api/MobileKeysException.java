package com.assaabloy.mobilekeys.api;

/**
 * Failure of a Mobile Keys API call, with the error code that tells its kind.
 */
public class MobileKeysException extends Exception {
    private final MobileKeysApiErrorCode errorCode;

    public MobileKeysException(String message, MobileKeysApiErrorCode errorCode, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public MobileKeysApiErrorCode getErrorCode() {
        return errorCode;
    }
}

package com.assaabloy.mobilekeys.api;

import com.assaabloy.seos.access.apdu.StatusWord;

/**
 * Failure of a Mobile Keys API call, with the error code that tells its kind.
 */
public class MobileKeysException extends Exception {
    private final MobileKeysApiErrorCode errorCode;

    public MobileKeysException(String message, MobileKeysApiErrorCode errorCode, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    /** With the status word the secure element answered. */
    public MobileKeysException(String message, MobileKeysApiErrorCode errorCode, Throwable cause, StatusWord statusWord) {
        // Appends the status word to the message, e.g. "read failed (<status word>)"; the error
        // code is kept unchanged.
        this(message + " (" + statusWord + ")", errorCode, cause);
    }

    public MobileKeysApiErrorCode getErrorCode() {
        return errorCode;
    }
}

package com.assaabloy.mobilekeys.api.secureelement;

/**
 * The connection to the secure element could not be opened.
 */
public class SecureElementConnectionException extends RuntimeException {
    /**
     * It is unchecked, so callers of open need not declare it; the cause keeps the underlying
     * failure.
     */
    public SecureElementConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}

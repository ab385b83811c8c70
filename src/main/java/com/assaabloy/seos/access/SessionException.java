package com.assaabloy.seos.access;

/**
 * A session could not be opened: the selection or the authentication failed.
 */
public class SessionException extends Exception {
    public SessionException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying exception as the cause, for callers to inspect.
     */
    public SessionException(String message, Throwable cause) {
        super(message, cause);
    }
}

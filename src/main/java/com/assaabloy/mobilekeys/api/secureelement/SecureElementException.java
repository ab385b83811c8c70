/*
 * Runtime exceptions for commands the secure element refused or failed, optionally carrying a
 * cause or the status word it answered.
 */
package com.assaabloy.mobilekeys.api.secureelement;

import com.assaabloy.seos.access.apdu.StatusWord;

/**
 * The secure element refused or failed a command.
 */
public class SecureElementException extends RuntimeException {
    public SecureElementException(String message) {
        super(message);
    }

    public SecureElementException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The status word goes into the message in parentheses and is not kept as a field, so a
     * message of "Read failed" with 6700 becomes "Read failed (6700)".
     */
    public SecureElementException(String message, StatusWord statusWord) {
        super(message + " (" + statusWord + ")");
    }
}

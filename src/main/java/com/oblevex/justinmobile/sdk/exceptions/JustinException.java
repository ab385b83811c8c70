package com.oblevex.justinmobile.sdk.exceptions;

/**
 * An error of the SDK, or one that the lock reported, told apart by its error code.
 */
public class JustinException extends Exception {

    /** The Mobile Key's text is not a key. */
    public static final int INVALID_MOBILE_KEY = 1;
    /** Bluetooth is off, or the scan could not run. */
    public static final int BLUETOOTH_UNAVAILABLE = 2;
    /** The connection to the lock failed or was lost. */
    public static final int CONNECTION_FAILED = 3;
    /** The lock does not offer the opening service. */
    public static final int LOCK_NOT_SUPPORTED = 4;

    private final int errorCode;

    public JustinException(int errorCode) {
        // The message holds only the code, so callers tell errors apart through getErrorCode.
        super("JustinMobile error " + errorCode);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}

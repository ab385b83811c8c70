package com.assaabloy.mobilekeys.api;

/**
 * The device eligibility could not be fetched.
 */
public class DeviceEligibilityException extends Exception {
    public DeviceEligibilityException(String message) {
        super(message);
    }

    /**
     * Keeps the underlying failure as the cause for callers to inspect.
     */
    public DeviceEligibilityException(String message, Throwable cause) {
        super(message, cause);
    }
}

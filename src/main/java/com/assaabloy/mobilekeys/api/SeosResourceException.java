package com.assaabloy.mobilekeys.api;

/**
 * A {@link SeosResource} failed to open, read, write or close.
 */
public class SeosResourceException extends RuntimeException {
    /**
     * Unchecked, so the SeosResource methods can fail without declaring exceptions.
     */
    public SeosResourceException(String message, Throwable cause) {
        super(message, cause);
    }
}

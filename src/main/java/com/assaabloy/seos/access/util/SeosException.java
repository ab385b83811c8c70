package com.assaabloy.seos.access.util;

/**
 * A Seos protocol failure: bad MAC, cryptogram or encoding.
 */
public class SeosException extends RuntimeException {
    /**
     * Unchecked, so protocol failures need no throws clauses.
     */
    public SeosException(String message) {
        super(message);
    }

    public SeosException(String message, Throwable cause) {
        super(message, cause);
    }
}

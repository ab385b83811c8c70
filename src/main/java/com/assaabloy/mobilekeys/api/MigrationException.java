package com.assaabloy.mobilekeys.api;

/**
 * A step of the storage migration failed.
 */
public class MigrationException extends RuntimeException {
    /**
     * Unchecked, so a failed migration step propagates without a throws clause.
     */
    public MigrationException(String message) {
        super(message);
    }

    public MigrationException(String message, Throwable cause) {
        super(message, cause);
    }
}

/*
 * Holds a private default timeout of 20 seconds, stored in milliseconds.
 */
package app.crypto;

public final class TimeoutConfig {
    private static final long DEFAULT_TIMEOUT_MS = 20000L;
}

package app.crypto;

/**
 * The wall clock the SDK's time sources read.
 */
public final class TimeUtils {
    private TimeUtils() {
    }

    /**
     * Milliseconds since the Unix epoch; the wall clock can jump when the device time is changed.
     */
    public static long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}

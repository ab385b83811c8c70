package app.crypto;

/**
 * Decides when the SDK's background session (readback) may run, runs a postponed one once it may, and holds the
 * current session's id for analytics.
 */
public interface Scheduler {
    /**
     * False means the session must wait and go through schedule instead.
     */
    boolean canRunNow();

    /** Calls {@link RetryCallback#retry()} once a session may run. */
    void schedule(RetryCallback callback);

    void stop();

    String getSessionId();
}

package app.crypto;

import android.os.Handler;
import android.os.Looper;

import java.util.UUID;

/**
 * Lets a background session run when the session handler is idle, else retries it a few seconds later; names the
 * app session that analytics events belong to.
 */
public class SessionScheduler implements Scheduler {
    private static final long RETRY_DELAY_MS = 5_000;

    private final SessionHandler sessionHandler;
    /**
     * Bound to the main looper, so retries run on the main thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One random id per scheduler, shared by every event of this app session.
     */
    private final String sessionId = UUID.randomUUID().toString();

    public SessionScheduler(SessionHandler sessionHandler) {
        this.sessionHandler = sessionHandler;
    }

    @Override
    public boolean canRunNow() {
        // Idle means the session handler reports no connection.
        return !sessionHandler.isConnected();
    }

    @Override
    public void schedule(RetryCallback callback) {
        // At most one retry is pending: a later schedule drops the earlier callback, which then
        // never runs.
        handler.removeCallbacksAndMessages(null);
        // The retry fires 5 seconds after the latest schedule call.
        handler.postDelayed(callback::retry, RETRY_DELAY_MS);
    }

    @Override
    public void stop() {
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public String getSessionId() {
        return sessionId;
    }
}

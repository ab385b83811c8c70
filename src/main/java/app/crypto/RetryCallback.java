/*
 * Starts a secure-element session-start attempt through the session handler, with a five-second
 * window between attempts. An attempt runs at once when the scheduler allows it, or is handed to
 * the scheduler otherwise. retryIfDue respects the window, retry ignores it, and shutdown makes
 * one last direct attempt before stopping the scheduler. Transaction results reported back to this
 * callback are ignored.
 */
package app.crypto;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RetryCallback implements MobileKeysCallback, Stoppable {
    private static final long RETRY_WINDOW_MS = 5_000;
    private static final Logger LOG = LoggerFactory.getLogger(RetryCallback.class);

    private final SessionHandler keysManager;
    private final Scheduler scheduler;
    private final SeosSessionManager secureElement;
    /**
     * Starts at 0, so the very first retryIfDue always falls outside the window and proceeds.
     */
    private long lastAttemptTime;

    public RetryCallback(SessionHandler keysManager, Scheduler scheduler,
                         SeosSessionManager secureElement) {
        lastAttemptTime = 0L;
        this.keysManager = keysManager;
        this.scheduler = scheduler;
        this.secureElement = secureElement;
    }

    private void requestAttempt() {
        if (scheduler.canRunNow()) {
            performAttempt();
        } else {
            scheduler.schedule(this);
        }

    }

    private boolean wasAttemptedRecently() {
        // Example: last attempt at 10000 ms, now 13000 ms, 3000 < 5000, so the attempt is skipped.
        return now() - lastAttemptTime < RETRY_WINDOW_MS;
    }

    private void performAttempt() {
        try {
            // The time is recorded before the call, so the window counts from when the attempt
            // started.
            lastAttemptTime = now();
            keysManager.onClose(new SessionStarter(secureElement, this));
        } catch (Exception e) {
            // Clearing the time after a failure lets the next retryIfDue try again at once instead
            // of waiting out the window.
            lastAttemptTime = 0;
        }
    }

    public void retryIfDue() {
        if (!wasAttemptedRecently()) {
            requestAttempt();
        }
    }

    @Override
    public void shutdown() {
        // Calls performAttempt directly, skipping the scheduler check, so the final attempt runs
        // even when the scheduler would defer it.
        performAttempt();
        scheduler.stop();
    }

    public void retry() {
        requestAttempt();
    }

    public long now() {
        return System.currentTimeMillis();
    }


    /* ====== Mobilekeys ====== */

    @Override
    public void handleMobileKeysTransactionCompleted() {
        // Do nothing
    }

    @Override
    public void handleMobileKeysTransactionFailed(MobileKeysException e) {
        // Do nothing
    }
}

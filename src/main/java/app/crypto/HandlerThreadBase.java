package app.crypto;

import android.os.Handler;
import android.os.Looper;

/**
 * A {@link TaskExecutor} that runs its tasks on the looper of its {@link #handler}.
 */
public abstract class HandlerThreadBase implements TaskExecutor {
    /**
     * Volatile so a handler set on one thread is seen by callers on others. Every method except
     * isRunning dereferences it, so each throws NullPointerException until it is set.
     */
    protected volatile Handler handler;

    @Override
    public boolean post(Runnable runnable) {
        return handler.post(runnable);
    }

    @Override
    public boolean postAtFront(Runnable runnable) {
        return handler.postAtFrontOfQueue(runnable);
    }

    @Override
    public boolean postAtTime(Runnable runnable, long time) {
        // The time is on the SystemClock.uptimeMillis base, not wall-clock time.
        return handler.postAtTime(runnable, time);
    }

    @Override
    public boolean postDelayed(Runnable runnable, long time) {
        // Like post, this returns false when the looper is quitting and the task is dropped.
        return handler.postDelayed(runnable, time);
    }

    /** Posts the task unless it is already waiting. */
    @Override
    public boolean postIfIdle(Runnable runnable) {
        // Posts only when this same Runnable instance is not already queued.
        return !handler.hasCallbacks(runnable) && handler.post(runnable);
    }

    /** Runs the task at once when called on the looper's thread, else posts it. */
    @Override
    public boolean execute(Runnable runnable) {
        // Run inline, the task goes ahead of everything already queued. From any other thread it
        // waits its turn.
        if (Looper.myLooper() == handler.getLooper()) {
            runnable.run();
            return true;
        }
        return handler.post(runnable);
    }

    @Override
    public boolean isRunning() {
        // After quit this stays true until the looper's thread has actually ended.
        return handler != null && handler.getLooper().getThread().isAlive();
    }

    @Override
    public boolean isStopped() {
        return !isRunning();
    }

    @Override
    public boolean schedule(Runnable runnable) {
        return handler.post(runnable);
    }

    @Override
    public boolean quit() {
        quitLooper();
        return true;
    }

    @Override
    public boolean removeCallbacks(Runnable r) {
        // Returns true whether or not the task was queued.
        handler.removeCallbacks(r);
        return true;
    }

    public void quitLooper() {
        // quitSafely still runs messages that are already due and drops those scheduled later,
        // pending delayed tasks included.
        handler.getLooper().quitSafely();
    }
}

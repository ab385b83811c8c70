package app.crypto;

/**
 * Class to wrap repeating task with arguments.
 *
 * @param <TCallbackObject> callback data type
 */
public class RescheduledTask<TCallbackObject> implements Runnable {

    private final TaskExecutor scheduler;
    private final long delayMillis;
    private final Callback<TCallbackObject> callback;
    private boolean scheduled;
    private final boolean repeating;
    private TCallbackObject payload;

    /**
     * Creates rescheduled task wrapper with the repeating flag cleared.
     *
     * @param scheduler   the executor of the delayed command
     * @param callback    the callback itself
     * @param delayMillis delay in milliseconds
     */
    public RescheduledTask(TaskExecutor scheduler, Callback<TCallbackObject> callback, long delayMillis) {
        this(scheduler, callback, delayMillis, false);
    }

    /**
     * Creates rescheduled task wrapper.
     *
     * @param scheduler   the executor of the delayed command
     * @param callback    the callback itself
     * @param delayMillis delay in milliseconds
     * @param repeating   when true, the task re-arms itself after each run
     */
    public RescheduledTask(TaskExecutor scheduler, Callback<TCallbackObject> callback, long delayMillis, boolean repeating) {
        this.scheduler = scheduler;
        this.delayMillis = delayMillis;
        this.callback = callback;
        this.repeating = repeating;
        this.scheduled = false;
    }

    /**
     * Schedule delayed execution.
     *
     * @param callbackObjectData the pass through object
     * @param delay              the delayed execution time
     */
    public void schedule(TCallbackObject callbackObjectData, long delay) {
        payload = callbackObjectData;
        scheduled = true;

        scheduler.postDelayed(this, delay);
    }


    /**
     * Check the scheduled state.
     */
    public boolean isScheduled() {
        return scheduled;
    }

    /**
     * Set delay and arm the task.
     */
    public void scheduleWithDelay(long delay) {
        schedule(null, delay);
    }

    /**
     * Cancels task and resets scheduled state.
     */
    public void cancel() {
        scheduled = false;
        scheduler.removeCallbacks(this);
    }

    /**
     * Set the pass through object and arm the task using the delay set at constructor.
     *
     * @param callbackObjectData the pass through object
     */
    public void scheduleWithPayload(TCallbackObject callbackObjectData) {
        schedule(callbackObjectData, delayMillis);
    }


    /**
     * Get the fixed delay.
     */
    public long getDelayMillis() {
        return delayMillis;
    }

    /**
     * Sets task to be rescheduled.
     */
    public void reschedule() {
        schedule(null, delayMillis);
    }

    /**
     * Method to be executed after the delay. Re-arms the timer when the repeating flag is set.
     */
    @Override
    public void run() {
        if (scheduled) {
            callback.onResult(payload);
            if (repeating) {
                scheduler.postDelayed(this, delayMillis);
                scheduled = true;
            } else {
                scheduled = false;
            }

        }
    }
}

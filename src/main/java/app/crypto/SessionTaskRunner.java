package app.crypto;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the SDK's tasks one at a time on a worker thread (through {@link CapabilityCheckTask}) and hands each task's
 * result to the main thread, where {@link DelegatingRunnable} delivers it to the caller's callback.
 */
public class SessionTaskRunner implements SessionHandler {
    private static final Logger LOG = LoggerFactory.getLogger(SessionTaskRunner.class);

    /**
     * One worker thread, so tasks run one at a time in the order they were submitted.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * volatile, so isConnected on another thread sees the worker's latest write.
     */
    private volatile boolean running;

    /**
     * Open, close and data events share one queue and are handled alike.
     */
    @Override
    public void onOpen(CapabilityProvider provider) {
        submit(provider);
    }

    @Override
    public void onClose(CapabilityProvider provider) {
        submit(provider);
    }

    @Override
    public void onData(CapabilityProvider provider) {
        submit(provider);
    }

    /**
     * @return whether a task is running now
     */
    @Override
    public boolean isConnected() {
        return running;
    }

    private void submit(final CapabilityProvider provider) {
        worker.execute(() -> {
            try {
                CapabilityResults.Outcome outcome = new CapabilityCheckTask(this, () -> {
                    // running covers only provider.execute; finally clears it even when the task
                    // throws.
                    running = true;
                    try {
                        return provider.execute();
                    } finally {
                        running = false;
                    }
                }).call();
                // Only an executed outcome with a result reaches the main thread; any other
                // outcome ends here without a callback.
                if (outcome.isExecuted() && outcome.getResult() != null) {
                    mainHandler.post(new DelegatingRunnable(outcome.getResult()));
                }
            } catch (Exception e) {
                // A failed task is only logged; the caller's callback is not called.
                LOG.warn("task failed", e);
            }
        });
    }
}

package app.crypto;

/**
 * A task of the SDK (setup, key update, readback, migration) that a {@link SessionHandler} runs off the main thread;
 * its result is delivered to the caller through the {@link FlagSource} it returns.
 */
public interface CapabilityProvider {
    /**
     * Called by the SessionHandler, not by the code that queued the task.
     */
    FlagSource execute();
}

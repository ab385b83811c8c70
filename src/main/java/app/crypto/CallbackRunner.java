/*
 * Adapts a SemaphoredTask to Runnable: every run asks the handler for its task and invokes it.
 */
package app.crypto;

public final class CallbackRunner implements Runnable {
    public final SemaphoredTask handler;

    public CallbackRunner(SemaphoredTask handler) {
        this.handler = handler;
    }

    @Override
    public final void run() {
        this.handler.getTask().invoke();
    }
}

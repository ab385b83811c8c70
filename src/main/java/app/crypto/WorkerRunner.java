/*
 * Wraps a LooperThread so that its loop runs wherever a Runnable is accepted.
 */
package app.crypto;

public final class WorkerRunner implements Runnable {
    public final LooperThread worker;

    public WorkerRunner(LooperThread worker) {
        this.worker = worker;
    }

    @Override
    public final void run() {
        this.worker.loop();
    }
}

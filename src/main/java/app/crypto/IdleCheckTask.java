/*
 * Runs as a check that tells the owner's state machine to handle idleness when the owner's BLE
 * connection is no longer connected.
 */
package app.crypto;

public final class IdleCheckTask implements Runnable {
    public final BleOpeningController owner;

    public IdleCheckTask(BleOpeningController controller) {
        this.owner = controller;
    }

    @Override // java.lang.Runnable
    public final void run() {
        if (!this.owner.getSessionContext().getBleConnection().isConnected()) {
            this.owner.getSessionContext().getStateMachine().handleIdle();
        }
    }
}

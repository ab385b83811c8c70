/*
 * Runnable that clears the controller's active session and stamps its last event time with the
 * elapsed-realtime clock. It then starts the controller's advertiser.
 */
package app.crypto;

import android.os.SystemClock;

public final class ScanStartTask implements Runnable {
    public final BlePeripheralController controller;

    public ScanStartTask(BlePeripheralController controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        BaseAdvertiser advertiser = this.controller.advertiser;
        this.controller.activeSession = null;
        this.controller.lastEventTime = SystemClock.elapsedRealtime();
        advertiser.startAdvertising();
    }
}

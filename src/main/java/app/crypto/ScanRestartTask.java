/*
 * Restarts scanning only when no session is active. It clears the controller's pending-restart
 * flag, records the restart time from the elapsed-realtime clock, and asks the session's scanner
 * for a delayed start.
 */
package app.crypto;

import android.os.SystemClock;

public final class ScanRestartTask implements Runnable {
    public final BleOpeningController wrapper;

    public ScanRestartTask(BleOpeningController wrapper) {
        this.wrapper = wrapper;
    }

    @Override
    public final void run() {
        if (!wrapper.isSessionActive()) {
            BleOpeningController.clearScanRestartPending(wrapper);
            BleOpeningController.setLastRestartTimeMs(wrapper, SystemClock.elapsedRealtime());
            wrapper.getSessionContext().getScanner().startDelayedScanning();
        }
    }
}

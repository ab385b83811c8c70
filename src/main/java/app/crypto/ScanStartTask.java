package app.crypto;

import android.os.SystemClock;

public final class ScanStartTask implements Runnable {
    public final BleReaderController2 session;

    public ScanStartTask(BleReaderController2 bleReaderController) {
        this.session = bleReaderController;
    }

    @Override
    public final void run() {
        BaseAdvertiser requireConnectionTracker = this.session.connectionTracker;
        this.session.activeSession = null;
        this.session.lastEventTime = SystemClock.elapsedRealtime();
        requireConnectionTracker.startAdvertising();
    }
}

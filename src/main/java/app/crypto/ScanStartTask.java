package app.crypto;

import android.os.SystemClock;

public final class ScanStartTask implements Runnable {
    public final BleReaderController2 session;

    public ScanStartTask(BleReaderController2 bleReaderController) {
        this.session = bleReaderController;
    }

    @Override
    public final void run() {
        BleReaderController2.getLogger(this.session);
        ConnectionTracker requireConnectionTracker = BleReaderController2.requireConnectionTracker(this.session);
        BleReaderController2.setActiveSession(this.session, null);
        BleReaderController2.setLastEventTime(this.session, SystemClock.elapsedRealtime());
        requireConnectionTracker.fire();
    }
}

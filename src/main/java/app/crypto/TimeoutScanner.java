/*
 * Extends BleScanner with aggressive, all-matches scan settings and a one-minute timer. Starting a
 * scan reschedules the timer, while stopping a scan or checking permission cancels it. When the
 * timer fires, onResult resets the scanner if scanning has been disabled but a scan is still
 * running.
 */
package app.crypto;

import ble.BleScanner;

import android.bluetooth.le.ScanSettings;
import android.content.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimeoutScanner extends BleScanner implements Callback<Object> {
    /**
     * 1000 * 60 = 60,000 ms, one minute.
     */
    private static final int TIMEOUT_MS = 1000 * 60;
    private final RescheduledTask<Object> timeout;
    private static final Logger LOG = LoggerFactory.getLogger(TimeoutScanner.class);

    public TimeoutScanner(Context context, TaskExecutor taskExecutor, ScanCallbacks listener, ScanConfig scanConfig) {
        super(context, taskExecutor, listener, scanConfig);
        timeout = new RescheduledTask<>(
                taskExecutor,
                this,
                TIMEOUT_MS
        );
    }

    @Override
    public void onResult(Object value) {
        if (!getScanEnabled() && isRunning()) {
            resetScanner();
        }
    }

    @Override
    public boolean hasBlePermission() throws SecurityException {
        // Every permission check cancels the timer, so a check made after a start leaves that scan
        // untimed until the next start.
        timeout.cancel();
        return super.hasBlePermission();
    }

    @Override
    public ScanSettings.Builder createScanSettings(int profile) {
        return super.createScanSettings(profile)
                .setMatchMode(ScanSettings.MATCH_MODE_AGGRESSIVE)
                .setCallbackType(ScanSettings.CALLBACK_TYPE_ALL_MATCHES);
    }

    @Override
    public void stopBleScan() {
        timeout.cancel();
        super.stopBleScan();
    }

    @Override
    public boolean startBleScan() {
        // The timer is rescheduled before the start call, so it runs even if starting fails.
        timeout.reschedule();
        return super.startBleScan();
    }
}

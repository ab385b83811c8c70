package app.crypto;

import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.assaabloy.mobilekeys.api.ble.BleSupportHelper;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BleScanner {

    private final TaskExecutor executor;
    private final Context context;
    private final ScanConfig.Settings config;
    private final ConnectionListener sessionController;

    private final Runnable scanStartTask;
    private final Runnable scanStopTask;

    private boolean scanning = false;

    private final static Logger LOG = LoggerFactory.getLogger(BleScanner.class);

    private class ScanStartTask implements Runnable {
        @Override
        public final void run() {
            if (!isAlreadyScanning()) {
                scanning = performScan();
            } else if (!BleSupportHelper.hasBlePermission(context)) {
                scheduleStartAfter(10 * getConfig().getScanDelayMs());
            } else {
                scheduleStartAfter(getConfig().getScanDelayMs());
            }
        }
    }

    private class ScanStopTask implements Runnable {
        @Override
        public final void run() {
            try {
                stopScan();
            } catch (Exception e) {
            }
            scanning = false;
        }
    }

    public BleScanner(TaskExecutor executor, Context ctx, ScanConfig.Settings config, ConnectionListener sessionController) {
        this.executor = executor;
        this.context = ctx;
        this.config = config;
        this.sessionController = sessionController;

        scanStartTask = new ScanStartTask();
        scanStopTask = new ScanStopTask();
    }

    public abstract boolean performScan();

    public synchronized boolean isScanning() {
        return scanning;
    }

    /**
     * Schedules the scan start task after {@code startScanDelay} milliseconds.
     */
    public void scheduleStartAfter(long startScanDelay) {
        executor.postDelayed(scanStartTask, startScanDelay);
    }

    public void scheduleScanNow() {
        scheduleStartAfter(0);
    }

    public void startScanCycle() {
        executor.post(scanStartTask);
        executor.postIfIdle(scanStopTask);
    }

    public void runScanCycle() {
        startScanCycle();
    }

    public void restartScanning() {
        runScanCycle();
        scheduleScanNow();
    }

    public void rescheduleScan() {
        scheduleStartAfter(0L);
    }

    public Context getContext() {
        return context;
    }

    public ScanConfig.Settings getConfig() {
        return config;
    }

    public BluetoothManager getBluetoothManager() {
        return (BluetoothManager) context.getSystemService(TextDecoder.decodeChars("^isdtpqwl", '}', '\u0005'));
    }

    public void notifyConnecting() {
        sessionController.onConnecting();
    }

    public void notifyConnected() {
        sessionController.onConnected();
    }

    public void notifyDisconnected() {
        sessionController.onDisconnected();
    }

    public void notifyCompleted() {
        sessionController.onCompleted();
    }

    public void notifyTimeout() {
        sessionController.onTimeout();
    }

    public void notifyError() {
        sessionController.onError();
    }

    public abstract boolean stopScan();

    public abstract boolean isAlreadyScanning();
}

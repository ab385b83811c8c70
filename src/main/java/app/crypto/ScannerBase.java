package app.crypto;

import android.bluetooth.BluetoothManager;
import android.content.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ScannerBase {
    private static final Logger LOG = LoggerFactory.getLogger(ScannerBase.class);
    private final TaskExecutor taskExecutor;
    private final Runnable canScanTask;
    private final Runnable isScanningTask;
    private final Context context;
    private final ScannerSettings settings;
    private final ScannerListener listener;

    public ScannerBase(TaskExecutor taskExecutor, Context context, ScannerListener listener, ScannerSettings settings) {
        this.taskExecutor = taskExecutor;
        this.context = context;
        this.listener = listener;
        this.settings = settings;
        canScanTask = this::canScan;
        isScanningTask = this::isScanning;
    }

    public void start() {
        scheduleTasks();
        postCanScan();
    }

    public abstract void onScanStateChanged(boolean running);

    public ScannerListener getListener() {
        return listener;
    }

    public void restartChecks() {
        scheduleTasks();
    }

    public ScannerSettings getSettings() {
        return settings;
    }

    public abstract boolean isScanning();

    public void postCanScan() {
        taskExecutor.postDelayed(canScanTask, 0L);
    }

    public TaskExecutor getTaskExecutor() {
        return taskExecutor;
    }

    public BluetoothManager getBluetoothManager() {
        return (BluetoothManager) context.getSystemService(StringDecoder.decodeChars(" +5&6239.", '\u00bc', '\u0004'));
    }

    public void scheduleTasks() {
        taskExecutor.post(canScanTask);
        taskExecutor.postIfIdle(isScanningTask);
    }

    public Context getContext() {
        return context;
    }

    public abstract boolean onPacketReceived(String mac, byte[] payload);

    public abstract boolean canScan();

    public void requestScan() {
        postCanScan();
    }
}

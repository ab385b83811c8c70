package app.crypto;

import android.bluetooth.BluetoothManager;
import android.content.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ScannerBase {
    private static final Logger LOG = LoggerFactory.getLogger(ScannerBase.class);
    private final TaskExecutor taskExecutor;
    private final Runnable openServerTask;
    private final Runnable closeServerTask;
    private final Context context;
    private final ScannerSettings settings;
    private final ScannerListener listener;

    public ScannerBase(TaskExecutor taskExecutor, Context context, ScannerListener listener, ScannerSettings settings) {
        this.taskExecutor = taskExecutor;
        this.context = context;
        this.listener = listener;
        this.settings = settings;
        openServerTask = this::openServer;
        closeServerTask = this::closeServer;
    }

    public void start() {
        scheduleTasks();
        postOpenServer();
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

    public abstract boolean closeServer();

    public void postOpenServer() {
        taskExecutor.postDelayed(openServerTask, 0L);
    }

    public TaskExecutor getTaskExecutor() {
        return taskExecutor;
    }

    public BluetoothManager getBluetoothManager() {
        return (BluetoothManager) context.getSystemService(StringDecoder.decodeChars(" +5&6239.", '\u00bc', '\u0004'));
    }

    public void scheduleTasks() {
        taskExecutor.post(openServerTask);
        taskExecutor.postIfIdle(closeServerTask);
    }

    public Context getContext() {
        return context;
    }

    public abstract boolean sendPacket(String address, byte[] payload);

    public abstract boolean openServer();

    public void requestScan() {
        postOpenServer();
    }
}

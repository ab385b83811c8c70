package app.crypto;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.assaabloy.mobilekeys.api.ble.BleSupportHelper;
import com.assaabloy.mobilekeys.api.ble.BluetoothStateChangeReceiver;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for BLE scanners. Scan checks and stops run on a {@link TaskExecutor}, and Bluetooth
 * state changes stop or restart scanning.
 */
public abstract class AbstractBleScanner implements BluetoothStateChangeReceiver.BluetoothStateChangedListener, ConnectionStateListener {
    private static final Logger LOG = LoggerFactory.getLogger(AbstractBleScanner.class);

    private final ScanCallbacks callbacks;
    public final Context context;
    public final TaskExecutor handler;
    public final Runnable checkTask = new CheckTask();
    public final Runnable stopTask = new StopTask();
    public final ScanConfig scanConfig;
    private boolean scanning = false;
    private final BluetoothStateChangeReceiver stateReceiver;
    public static final long RESTART_DELAY_MS = 1000;

    public AbstractBleScanner(Context context, TaskExecutor handler, ScanCallbacks callback, ScanConfig scanConfig) {
        this.context = context;
        this.handler = handler;
        this.scanConfig = scanConfig;
        this.callbacks = callback;
        this.stateReceiver = new BluetoothStateChangeReceiver(this, context);
    }

    /**
     * @return whether scanning is active
     */
    public boolean isRunning() {
        return scanning;
    }

    @Override
    public abstract void onConnecting();

    public void registerReceiver() {
        stateReceiver.register();
    }

    public abstract void stopBleScan();

    /**
     * Cancels the scan, unregisters the state receiver and stops the BLE scan.
     */
    public void stopScanning() {
        cancelScan();
        stateReceiver.unRegister();
        stopBleScan();
    }

    public abstract void cancelScan();

    /**
     * Prepares shutdown, unregisters the state receiver and stops the BLE scan.
     */
    public final void shutdown() {
        prepareShutdown();
        stateReceiver.unRegister();
        stopBleScan();
    }

    public void prepareShutdown() {}

    @Override
    public abstract void onDisconnecting();

    public boolean hasBlePermission() {
        return BleSupportHelper.hasBlePermission(context);
    }

    public boolean isBleEnabled() {
        return BleSupportHelper.isBleEnabled(context);
    }


    /**
     * Schedules an immediate run of {@link #checkTask}.
     */
    public void startScanning() {
        scheduleCheck(0L);
    }

    public void startDelayedScanning() {
        scheduleCheck(RESTART_DELAY_MS);
    }

    /**
     * Removes a pending {@link #checkTask} and posts {@link #stopTask}.
     */
    public void stopIfScanning() {
        handler.removeCallbacks(checkTask);
        handler.postIfIdle(stopTask);
    }

    public void stop() {
        stopIfScanning();
    }

    public void release() {
        shutdown();
    }

    public final void scheduleCheck(long delay) {
        handler.postDelayed(checkTask, delay);
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return ((BluetoothManager) context.getSystemService(StringDecoder.decodeCompact("", '\u00b3', '\u0002')))
                .getAdapter();
    }

    public abstract boolean isReadyToScan();

    public abstract boolean startBleScan();

    /**
     * Stops scanning, removes pending scan requests and starts scanning again after checking Bluetooth state.
     */
    public void resetScanner() {
        stopIfScanning();
        scheduleCheck(0L);
    }

    /**
     * Triggers {@link #stopIfScanning()}
     */
    @Override
    public void onBluetoothDisabled() {
        stopIfScanning();
    }

    /**
     * Schedules {@link #checkTask} after {@link #RESTART_DELAY_MS}.
     */
    @Override
    public void onBluetoothEnabled() {
        scheduleCheck(RESTART_DELAY_MS);
    }
    

    public void addCallback(PooledPacket callback) {
        callbacks.onScanReceived(callback);
    }

    private final class CheckTask implements Runnable {

        @Override
        public final void run() {
            if (isReadyToScan()) {
                scanning = startBleScan();
            }

            if (scanning) {
                callbacks.onScanStarted();
            } else {
                if (!hasBlePermission()) {
                    // Without permission, check again less often
                    scheduleCheck(10000);
                    return;
                }
                scheduleCheck(1000);
            }
        }
    }

    private final class StopTask implements Runnable {
        @Override
        public final void run() {
            try {
                stopBleScan();
            } catch (Exception ex) {
                // A failed stop is ignored; the state is reset below
            }
            scanning = false;
            callbacks.stopScanning();
        }
    }
}

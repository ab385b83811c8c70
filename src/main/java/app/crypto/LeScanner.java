/*
 * Scans with the legacy BluetoothAdapter.startLeScan API. Each advertisement whose UUID matches a
 * configured lock service UUID is queued as a task on the handler. A ScreenOnOffReceiver,
 * registered next to the base class receiver, stops scanning when the screen turns off and
 * schedules an immediate check when it turns on. The connection-state callbacks do nothing.
 */
package app.crypto;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.SystemClock;

import com.assaabloy.mobilekeys.api.ble.util.ScreenOnOffReceiver;
import com.assaabloy.mobilekeys.api.ble.util.UuidPair;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LeScanner extends AbstractBleScanner implements ScreenOnOffReceiver.ScreenOnOffListener {
    private static final Logger LOG = LoggerFactory.getLogger(LeScanner.class);
    private final BluetoothAdapter.LeScanCallback scanCallback = new LeScanCallbackImpl();
    private final ScreenOnOffReceiver screenReceiver;

    public LeScanner(Context context, TaskExecutor taskExecutor, ScanCallbacks listener, ScanConfig scanConfig) {
        super(context, taskExecutor, listener, scanConfig);
        screenReceiver = new ScreenOnOffReceiver(LeScanner.this, context);
    }

    /**
     * The record is parsed once and its UUID is compared with every configured pair. A UUID shared
     * by two pairs schedules two tasks for the same result. A null UUID from the parser matches
     * nothing.
     */
    private void handleScanResult(BluetoothDevice device, int rssi, byte[] scanRecord) {
        final UUID newUuid = AdvertisementParser.findUuid(scanRecord);
        // The time is read on the callback thread, so the packet carries the receive time rather
        // than the time the task runs.
        final long elapsedRt = SystemClock.elapsedRealtime();

        for (final UuidPair uuidPair : scanConfig.lockServiceCodeUuids().values()) {
            if (uuidPair.getServiceUuid().equals(newUuid)) {
                class ScanTask implements Runnable {
                    @Override
                    public void run() {
                        try {
                            // The pooled packet is recycled as soon as addCallback returns, so
                            // addCallback must not keep the reference.
                            final PooledPacket packet = PooledPacket.obtain(device.getAddress(), rssi, scanRecord, elapsedRt);
                            addCallback(packet);
                            packet.recycle();
                        } catch (SecurityException e) {
                            e.getMessage();
                        }
                    }
                }

                handler.schedule(new ScanTask());
            }
        }
    }

    @Override
    public void onConnecting() {
    }

    @Override
    public void onConnected() {

    }

    @Override
    public void onDisconnecting() {
    }

    @Override
    public void cancelScan() {
        // This only unregisters the screen receiver; the LE scan itself is not stopped here.
        screenReceiver.unRegister();
    }

    @Override
    public boolean isReadyToScan() {
        // Ready only when Bluetooth is enabled, HCE is available and no scan is already running.
        return isBleEnabled() && NfcHceChecker.isHceAvailable(context) && !isRunning();
    }

    @Override
    public void stopBleScan() {
        try {
            // A null adapter means there is nothing to stop, and any exception is swallowed, so
            // this method never throws.
            BluetoothAdapter adapter = getBluetoothAdapter();
            if (adapter != null)
                adapter.stopLeScan(scanCallback);
        } catch (Exception e) {
        }
    }

    @Override
    public void onDisconnected() {

    }

    @Override
    public void registerReceiver() {
        super.registerReceiver();
        // Unregistering first keeps a repeated call from registering the screen receiver twice.
        screenReceiver.unRegister();
        screenReceiver.register();
    }

    @Override
    public void prepareShutdown() {
        screenReceiver.unRegister();
    }

    @Override
    public boolean startBleScan() throws SecurityException {
        try {
            // Any exception, including one from a null adapter, is caught and reported as false.
            return getBluetoothAdapter().startLeScan(scanCallback);
        } catch (SecurityException e) {
            e.getMessage();
        } catch (Exception e) {
            e.getMessage();
        }

        return false;
    }

    @Override
    public void onScreenOff() {
        stopIfScanning();
    }

    @Override
    public void onScreenOn() {
        scheduleCheck(0L);
    }

    public class LeScanCallbackImpl implements BluetoothAdapter.LeScanCallback {
        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            handleScanResult(device, rssi, scanRecord);
        }
    }
}

package com.assaabloy.mobilekeys.api.ble;

import app.crypto.ModeChangeListener;

import com.assaabloy.mobilekeys.api.ble.util.UuidPair;

import java.util.Map;

/**
 * How the device scans for readers and connects to them.
 */
public class ScanConfiguration {

    /**
     * How readers are connected; the SDK's own connection settings implement it.
     */
    public interface ReaderConnectionParams {
    }

    /**
     * How seen readers are tracked.
     */
    public interface ReaderScanningParams {
        SignalFilterCreator getSignalFilterCreator();
    }

    private final OpeningTriggerMediator rootOpeningTrigger;
    private final BluetoothMode bluetoothMode;
    private final boolean allowBackgroundScanning;
    private final boolean connectingToReaderStopsScanning;
    private final Map<Integer, UuidPair> lockServiceCodeUuids;
    private final ReaderConnectionParams readerConnectionParams;
    private final ReaderScanningParams readerScanningParams;
    private ModeChangeListener modeChangeListener;

    /**
     * @param lockServiceCodeUuids the GATT service and characteristic of the locks, by service code
     */
    public ScanConfiguration(OpeningTriggerMediator rootOpeningTrigger, BluetoothMode bluetoothMode,
                             boolean allowBackgroundScanning, boolean connectingToReaderStopsScanning,
                             Map<Integer, UuidPair> lockServiceCodeUuids, ReaderConnectionParams readerConnectionParams,
                             ReaderScanningParams readerScanningParams) {
        this.rootOpeningTrigger = rootOpeningTrigger;
        this.bluetoothMode = bluetoothMode;
        this.allowBackgroundScanning = allowBackgroundScanning;
        this.connectingToReaderStopsScanning = connectingToReaderStopsScanning;
        this.lockServiceCodeUuids = lockServiceCodeUuids;
        this.readerConnectionParams = readerConnectionParams;
        this.readerScanningParams = readerScanningParams;
    }

    public OpeningTriggerMediator getRootOpeningTrigger() {
        return rootOpeningTrigger;
    }

    public BluetoothMode bluetoothMode() {
        return bluetoothMode;
    }

    public boolean allowBackgroundScanning() {
        return allowBackgroundScanning;
    }

    public boolean connectingToReaderStopsScanning() {
        return connectingToReaderStopsScanning;
    }

    public Map<Integer, UuidPair> lockServiceCodeUuids() {
        return lockServiceCodeUuids;
    }

    public ReaderConnectionParams getReaderConnectionParams() {
        return readerConnectionParams;
    }

    public ReaderScanningParams getReaderScanningParams() {
        return readerScanningParams;
    }

    /** Registers the listener of mode changes. */
    public synchronized void bззз0437зз(ModeChangeListener listener) {
        this.modeChangeListener = listener;
    }

    /** Unregisters the listener of mode changes. */
    public synchronized void b0437зз0437зз() {
        this.modeChangeListener = null;
    }
}

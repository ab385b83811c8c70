package com.assaabloy.mobilekeys.api.ble;

import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanSettings;
import android.util.SparseArray;

import app.crypto.ModeChangeListener;
import app.crypto.ReaderScanSettings;
import app.crypto.ScanConfig;

import com.assaabloy.mobilekeys.api.ble.filter.AmnesiacArmaSignalFilter;
import com.assaabloy.mobilekeys.api.ble.util.UuidPair;

import java.util.ArrayList;
import java.util.Map;

/**
 * How the device scans for readers and connects to them.
 */
public class ScanConfiguration implements ScanConfig {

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
    /**
     * Keyed by service code; when no connection params are given, its keys also seed the default
     * connection settings.
     */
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
        // Without their own, readers are connected with the SDK's connection settings and each gets its own RSSI filter.
        this.readerConnectionParams = readerConnectionParams != null ? readerConnectionParams
                : new ReaderScanSettings(new ArrayList<>(lockServiceCodeUuids.keySet()));
        this.readerScanningParams = readerScanningParams != null ? readerScanningParams
                : () -> address -> new AmnesiacArmaSignalFilter(0.6, 2000L);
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

    @Override
    public Map<Integer, UuidPair> lockServiceCodeUuids() {
        return lockServiceCodeUuids;
    }

    @Override
    public SparseArray<byte[]> defaultAdvertisementVendorData() {
        // A new empty array on every call, so no vendor data is advertised by default and callers
        // cannot alter a shared one.
        return new SparseArray<>();
    }

    @Override
    public RssiSensitivity rssiSensitivity() {
        // NORMAL adds 0, so this configuration leaves readings unchanged.
        return RssiSensitivity.NORMAL;
    }

    @Override
    public ScanMode scanMode() {
        return ScanMode.OPTIMIZE_PERFORMANCE;
    }

    /** How often readers no longer seen are dropped, in milliseconds. */
    @Override
    public long scanCleanupInterval() {
        return 1000;
    }

    /** How long a reader stays listed after it was last seen, in milliseconds. */
    @Override
    public long scanTimeout() {
        // With cleanup every 1000 ms, a reader is dropped between 5 and 6 seconds after its last
        // scan.
        return 5000;
    }

    /** None: the scanners build their own filter and settings. */
    @Override
    public ScanFilter.Builder scanFilterBuilder() {
        return null;
    }

    @Override
    public ScanSettings scanSettings() {
        return null;
    }

    public ReaderConnectionParams getReaderConnectionParams() {
        return readerConnectionParams;
    }

    public ReaderScanningParams getReaderScanningParams() {
        return readerScanningParams;
    }

    /** Registers the listener of mode changes. */
    public synchronized void setModeChangeListener(ModeChangeListener listener) {
        this.modeChangeListener = listener;
    }

    /** Unregisters the listener of mode changes. */
    public synchronized void removeModeChangeListener() {
        this.modeChangeListener = null;
    }
}

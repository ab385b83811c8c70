/*
 * Adapts the platform Bluetooth LE scanner to ScanController. create returns a controller whose
 * startScan runs an unfiltered low-latency scan. Its callback turns each ScanResult into an
 * Advertisement, with the name read from the raw record bytes, and hands it to the Listener.
 */
package com.ixvobex.smartphone_key.connection.scan;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import com.ixvobex.smartphone_key.util.EirParser;

/**
 * Creates the scanners: an unfiltered Bluetooth LE scan whose advertisements go to a Listener, with
 * the name read from the raw advertisement.
 */
public final class ScannerFactory {
    public interface Listener {
        void onScanResult(Advertisement advertisement);
    }

    private ScannerFactory() {
    }

    public static ScanController create(final BluetoothAdapter adapter, final Listener listener) {
        return new ScanController() {
            private BluetoothLeScanner scanner;

            private final ScanCallback callback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    // A result without a scan record is parsed as an empty byte array.
                    byte[] record = result.getScanRecord() == null ? new byte[0] : result.getScanRecord().getBytes();
                    listener.onScanResult(new Advertisement(result.getDevice(), EirParser.parse(record), result.getRssi()));
                }
            };

            @Override
            public void startScan() {
                // getBluetoothLeScanner can return null, as with Bluetooth off; then no scan runs
                // and the Listener hears nothing.
                scanner = adapter.getBluetoothLeScanner();
                if (scanner != null) {
                    scanner.startScan(null, new ScanSettings.Builder()
                            .setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY).build(), callback);
                }
            }

            @Override
            public void stopScan() {
                // The scanner is stopped only while the adapter is on, but it is cleared either
                // way, so a second stopScan does nothing.
                if (scanner != null && adapter.isEnabled()) {
                    scanner.stopScan(callback);
                }
                scanner = null;
            }
        };
    }
}

package com.ixvobex.smartphone_key.connection.scan;

import android.bluetooth.BluetoothDevice;

/**
 * One advertisement seen by a scan: the device, its advertised local name ("" when none) and the
 * signal strength.
 */
public class Advertisement {
    private final BluetoothDevice device;
    private final String name;
    /**
     * rssi in dBm as ScanResult gives it, so nearer devices give values closer to zero.
     */
    private final int rssi;

    public Advertisement(BluetoothDevice device, String name, int rssi) {
        this.device = device;
        this.name = name;
        this.rssi = rssi;
    }

    public BluetoothDevice getDevice() {
        return device;
    }

    public String getName() {
        return name;
    }

    public int getRssi() {
        return rssi;
    }
}

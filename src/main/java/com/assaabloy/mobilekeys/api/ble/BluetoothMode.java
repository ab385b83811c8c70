package com.assaabloy.mobilekeys.api.ble;

/**
 * The BLE roles the device takes: central (it scans for readers), peripheral (readers find it), or both.
 */
public enum BluetoothMode {
    CENTRAL(true, false),
    PERIPHERAL(false, true),
    /**
     * DUAL sets both flags, so any check of central or peripheral alone also matches DUAL.
     */
    DUAL(true, true);

    public final boolean central;
    public final boolean peripheral;

    BluetoothMode(boolean central, boolean peripheral) {
        this.central = central;
        this.peripheral = peripheral;
    }
}

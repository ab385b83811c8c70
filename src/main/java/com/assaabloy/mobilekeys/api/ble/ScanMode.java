package com.assaabloy.mobilekeys.api.ble;

/**
 * How eagerly the device scans.
 */
public enum ScanMode {
    OPTIMIZE_POWER_CONSUMPTION,
    OPTIMIZE_PERFORMANCE
}

package com.assaabloy.mobilekeys.api.ble;

/**
 * How a reader's signal changes: the device moves towards it, away from it, or stays.
 */
public enum Movement {
    AWAY,
    STATIC,
    TOWARDS
}

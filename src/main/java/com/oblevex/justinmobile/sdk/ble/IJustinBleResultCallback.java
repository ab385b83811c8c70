package com.oblevex.justinmobile.sdk.ble;

/**
 * The callback of the startLockOpening calls; it gets the same results as IJustinBleResultCallbacks.
 */
public interface IJustinBleResultCallback extends IJustinBleResultCallbacks {
}

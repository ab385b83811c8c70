package com.oblevex.justinmobile.sdk.ble;

/**
 * The callback of the startLockOpening calls that is also told that the lock was found.
 */
public interface IJustinBleResultAndDiscoverCallback
        extends IJustinBleResultCallback, IJustinBleResultAndDiscoverCallbacks {
}

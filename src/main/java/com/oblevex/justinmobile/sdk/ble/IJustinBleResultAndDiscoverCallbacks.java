package com.oblevex.justinmobile.sdk.ble;

/**
 * Is told the result of an opening and, before it, that the lock was found.
 */
public interface IJustinBleResultAndDiscoverCallbacks extends IJustinBleResultCallbacks {

    /**
     * JustinBle posts it before fetching the key or connecting.
     */
    void onPeripheralFound();
}

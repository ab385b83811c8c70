package com.ixvobex.smartphone_key.connection.gatt;

import com.ixvobex.smartphone_key.ble.model.RawPacket;

/**
 * What GattManager reports about its connection to the lock, on the main thread.
 */
public interface GattCallback {
    /**
     * Followed by service discovery, which GattManager starts itself.
     */
    void onConnected();

    /** The lock's service and characteristics were found. */
    void onServicesDiscovered();

    /**
     * Also when the service or either characteristic is missing.
     */
    void onServiceDiscoveryFailed();

    /** The lock's notifications are on. */
    void onEnableNotification();

    /** A write completed; frame holds the very array that was written. */
    void onAckReceived(RawPacket frame);

    void onWriteError();

    /** The lock notified data. */
    void onDataReceived(byte[] data);

    void onDisconnected();
}

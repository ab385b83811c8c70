package app.crypto;

import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;

/**
 * How a reader is connected over GATT and how long a BLE APDU session waits.
 */
public interface ConnectionConfig extends ScanConfiguration.ReaderConnectionParams {

    /** When the connection priority is requested: right after connecting, or right after the GATT is opened. */
    enum ConnectionMode {PRIORITY_HIGH, PRIORITY_LOW}

    boolean shouldNegotiateMtu();

    /**
     * These four timeouts match the Envelope kinds: connection, disconnection, APDU and APDU
     * fragment.
     */
    int getConnectionTimeout();

    int getDisconnectionTimeout();

    int getApduTimeout();

    int getApduFragmentTimeout();

    byte[] getEotPayload();

    int getConnectionPriority();

    boolean autoConnect();

    int transportFlags();

    int physicalFlags();
}

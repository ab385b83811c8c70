package app.crypto;

import com.assaabloy.mobilekeys.api.ble.SessionState;

/**
 * What the GATT server of the peripheral role reports: its start and stop, the session state, and a reader's
 * connection, for which it asks the APDU session to serve.
 */
public interface ScannerListener {
    void notifyStateChanged(SessionState state);

    /**
     * Returns the session that answers the connected reader's APDUs.
     */
    SessionListener findSession(ConnectedDevice peer);

    void notifyServerStarted();

    void notifyServerStopped();

    void updatePeerState(ConnectedDevice peer, SessionState state);
}

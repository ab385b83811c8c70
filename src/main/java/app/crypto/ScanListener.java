/*
 * Receives scan events: a ScannedDevice found (with retries left, returning a boolean), updated or
 * lost, and overall session-state changes.
 */
package app.crypto;

import com.assaabloy.mobilekeys.api.ble.SessionState;

public interface ScanListener {

    boolean onDeviceFound(ScannedDevice device, int retriesLeft);

    void onDeviceUpdated(ScannedDevice reader, SessionState sessionState);

    void onDeviceLost(ScannedDevice reader, SessionState sessionState);

    void onStateChanged(SessionState sessionState);
}

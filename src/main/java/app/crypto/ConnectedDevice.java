/*
 * Adds a connected flag to the library Device; it starts false and changes only through
 * setConnected.
 */
package app.crypto;

import com.assaabloy.mobilekeys.api.ble.Device;

public class ConnectedDevice extends Device {
    private boolean connected;

    public ConnectedDevice(String address, String name) {
        super(address, name);
    }

    public boolean isConnected() {
        return connected;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
    }
}

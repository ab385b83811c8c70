/*
 * Runnable that maps a connection state for a device onto the server manager: disconnected removes
 * the device and connected connects it.
 */
package app.crypto;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;

/**
 * Dispatches a connection state change of a peer device.
 */
public final class StateTask implements Runnable {

    public final BluetoothDevice device;
    public final ServerCallback callback;
    /**
     * Holds a BluetoothProfile state constant.
     */
    public final int state;

    public StateTask(
            ServerCallback callback,
            int state,
            BluetoothDevice device) {
        this.callback = callback;
        this.state = state;
        this.device = device;
    }

    @Override
    public final void run() {
        switch (state) {
            case BluetoothProfile.STATE_DISCONNECTED:
                ServerCallback.getServerManager(callback).disconnectDevice(device);
                break;
            case BluetoothProfile.STATE_CONNECTED:
                ServerCallback.getServerManager(callback).connect(device);
                break;
            // Intermediate states such as connecting or disconnecting are ignored.
            default:
                break;
        }
    }

}

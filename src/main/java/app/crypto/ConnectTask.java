/*
 * Runnable that, when run, asks the server manager obtained through the callback to connect the
 * given device.
 */
package app.crypto;

import android.bluetooth.BluetoothDevice;

/**
 * Performs connection initiation for a BLE client.
 */
public final class ConnectTask implements Runnable {

    public final BluetoothDevice device;
    public final ServerCallback manager;

    public ConnectTask(ServerCallback manager, BluetoothDevice device) {
        this.manager = manager;
        this.device = device;
    }

    @Override
    public final void run() {
        ServerCallback.getServerManager(manager).connect(device);
    }

}

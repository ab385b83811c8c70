/*
 * Runnable that carries a device and a byte array and, when run, passes both to the write method
 * of the server manager taken from the callback.
 */
package app.crypto;

import android.bluetooth.BluetoothDevice;

/**
 * Hands data for a device over to the controller's connections.
 */
public final class DataTask implements Runnable {

    public final BluetoothDevice device;
    public final byte[] data;
    public final ServerCallback manager;

    public DataTask (
            ServerCallback manager,
            BluetoothDevice device,
            byte[] data) {
        this.manager = manager;
        this.device = device;
        this.data = data;
    }

    @Override
    public final void run() {
        ServerCallback.getServerManager(manager).write(device, data);
    }

}

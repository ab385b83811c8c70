package app.crypto;

import android.bluetooth.BluetoothDevice;

/**
 * Performs connection initiation for a BLE client.
 */
public final class ConnectTask implements Runnable {

    public final BluetoothDevice device;
    public final BleController manager;

    public ConnectTask(BleController manager, BluetoothDevice node) {
        this.manager = manager;
        this.device = node;
    }

    @Override
    public final void run() {
        BleController.getConnections(manager).connect(device);
    }

}

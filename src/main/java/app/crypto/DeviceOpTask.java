package app.crypto;

import android.bluetooth.BluetoothDevice;

/**
 * Disconnects a device when the operation code is zero.
 */
public final class DeviceOpTask implements Runnable {

    private static final int OP_DISCONNECT = 0;
    public final BluetoothDevice device;
    public final BleController manager;
    public final int operation;

    public DeviceOpTask(BleController manager, int operation, BluetoothDevice node) {
        this.manager = manager;
        this.operation = operation;
        this.device = node;
    }

    @Override
    public final void run() {
        switch (operation) {
            case OP_DISCONNECT:
                BleController.getConnections(manager).disconnect(device);
                break;

            default:
                BleController.getLogger(manager).debug("Unexpected operation {}", operation);
        }
    }

}

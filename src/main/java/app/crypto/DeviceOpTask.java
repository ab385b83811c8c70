/*
 * Runnable that acts on an operation code for a device. Code zero makes the callback's server
 * manager read the characteristic for that device.
 */
package app.crypto;

import android.bluetooth.BluetoothDevice;

/**
 * Sends a device the next outgoing packet once a notification went out (operation code zero).
 */
public final class DeviceOpTask implements Runnable {

    private static final int OP_SENT = 0;
    public final BluetoothDevice device;
    public final ServerCallback manager;
    public final int operation;

    public DeviceOpTask(ServerCallback manager, int operation, BluetoothDevice device) {
        this.manager = manager;
        this.operation = operation;
        this.device = device;
    }

    @Override
    public final void run() {
        switch (operation) {
            case OP_SENT:
                ServerCallback.getServerManager(manager).readCharacteristic(device);
                break;

            // Any other code is only logged at debug level, not thrown.
            default:
                ServerCallback.getLogger(manager).debug("Unexpected operation {}", operation);
        }
    }

}

package app.crypto;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * Task that writes a GATT descriptor to a device and then disconnects it.
 */
public final class DescriptorWriteTask implements Runnable {

    /**
     * Owner of the connection set used to write and then disconnect.
     */
    public final ConnectionManager callback;
    public final BluetoothDevice device;
    public final BluetoothGattDescriptor descriptor;

    public DescriptorWriteTask(final ConnectionManager callback,
            final BluetoothDevice device, final BluetoothGattDescriptor descriptor) {
        this.callback = callback;
        this.device = device;
        this.descriptor = descriptor;
    }

    @Override
    public final void run() {
        // Connections are looked up on each call, and the disconnect runs only after
        // writeDescriptor returns.
        ConnectionManager.getConnections(callback).writeDescriptor(device, descriptor);
        ConnectionManager.getConnections(callback).disconnect(device);
    }
}

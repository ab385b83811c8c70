package app.crypto;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattDescriptor;

/**
 * Task that subscribes a device through its GATT descriptor and then sends it the next outgoing packet.
 */
public final class DescriptorWriteTask implements Runnable {

    /**
     * Owner of the connection set used to subscribe and then send.
     */
    public final ServerCallback callback;
    public final BluetoothDevice device;
    public final BluetoothGattDescriptor descriptor;

    public DescriptorWriteTask(final ServerCallback callback,
            final BluetoothDevice device, final BluetoothGattDescriptor descriptor) {
        this.callback = callback;
        this.device = device;
        this.descriptor = descriptor;
    }

    @Override
    public final void run() {
        // Connections are looked up on each call, and the packet is sent only after
        // subscribe returns.
        ServerCallback.getServerManager(callback).subscribe(device, descriptor);
        ServerCallback.getServerManager(callback).readCharacteristic(device);
    }
}

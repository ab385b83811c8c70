package app.crypto;

import android.bluetooth.BluetoothDevice;

public final class DeviceCommandTask implements Runnable {
    public DeviceCommandTask(ServerCallback connectionManager, int mtu, BluetoothDevice device) {
        this.callback = connectionManager;
        this.mtu = mtu;
        this.device = device;
    }

    @Override
    public final void run() {
        ServerCallback.getLogger(this.callback);
        new StringBuilder(StringDecoder.decodeString("", 'F', 's', '\u0001')).append(this.mtu);

        ServerCallback.getServerManager(this.callback).setMtu(this.device, this.mtu);
    }

    public final ServerCallback callback;
    public final int mtu;
    public final BluetoothDevice device;
}

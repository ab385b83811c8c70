package app.crypto;

import android.bluetooth.BluetoothDevice;

public final class DeviceCommandTask implements Runnable {
    public DeviceCommandTask(ServerCallback connectionManager, int attempt, BluetoothDevice device) {
        this.callback = connectionManager;
        this.attempt = attempt;
        this.device = device;
    }

    @Override
    public final void run() {
        ServerCallback.getLogger(this.callback);
        new StringBuilder(StringDecoder.decodeString("", 'F', 's', '\u0001')).append(this.attempt);

        ServerCallback.getConnections(this.callback).setMtu(this.device, this.attempt);
    }

    public final ServerCallback callback;
    public final int attempt;
    public final BluetoothDevice device;
}

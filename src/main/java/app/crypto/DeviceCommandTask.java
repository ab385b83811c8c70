package app.crypto;

import android.bluetooth.BluetoothDevice;

public final class DeviceCommandTask implements Runnable {
    public DeviceCommandTask(ConnectionManager connectionManager, int attempt, BluetoothDevice device) {
        this.callback = connectionManager;
        this.attempt = attempt;
        this.device = device;
    }

    @Override
    public final void run() {
        ConnectionManager.getLogger(this.callback);
        new StringBuilder(StringDecoder.decodeString("", 'F', 's', '\u0001')).append(this.attempt);

        ConnectionManager.getConnections(this.callback).connect(this.device, this.attempt);
    }

    public final ConnectionManager callback;
    public final int attempt;
    public final BluetoothDevice device;
}

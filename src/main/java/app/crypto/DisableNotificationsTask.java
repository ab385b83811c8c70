/*
 * Runnable that, when run, removes one Bluetooth device from the subscriptions of the server
 * manager reached through a ServerCallback; both are fixed at construction.
 */
package app.crypto;

import android.bluetooth.BluetoothDevice;

/**
 * Unsubscribes a device that disabled its notifications.
 */
public final class DisableNotificationsTask implements Runnable {
    public final ServerCallback callback;
    public final BluetoothDevice device;

    public DisableNotificationsTask(ServerCallback callback, BluetoothDevice device) {
        this.callback = callback;
        this.device = device;
    }

    @Override
    public final void run() {
        ServerCallback.getServerManager(callback).unsubscribe(device);
    }
}

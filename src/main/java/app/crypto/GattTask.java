/*
 * Runnable wrapper that calls execute on the stored BluetoothGatt and reports a
 * RecoverableException to the listener's onResult with that gatt; other exceptions propagate from
 * run.
 */
package app.crypto;

import android.bluetooth.BluetoothGatt;

public abstract class GattTask implements Runnable {
    private final GattResultListener callback;
    private final BluetoothGatt gatt;

    public GattTask(BluetoothGatt gatt, GattResultListener callback) {
        this.callback = callback;
        this.gatt = gatt;
    }

    public abstract void execute(BluetoothGatt gatt) throws RecoverableException;

    public void run() {
        try {
            execute(gatt);
        } catch (RecoverableException e) {
            callback.onResult(gatt, e);
        }
    }
}

/*
 * Single-method callback that reports a GATT operation as the BluetoothGatt plus a
 * RecoverableException.
 */
package app.crypto;

import android.bluetooth.BluetoothGatt;

public interface GattResultListener {
    void onResult(BluetoothGatt gatt, RecoverableException e);
}

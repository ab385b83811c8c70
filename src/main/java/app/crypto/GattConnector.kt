/*
 * Opens GATT connections by calling BluetoothDevice.connectGatt with the auto-connect and
 * transport settings taken from the connection mode; everything else comes from the
 * LoggingGattConnector base.
 */
package app.crypto

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.content.Context
import com.assaabloy.mobilekeys.api.ble.util.UuidPair

open class GattConnector(
    context: Context,
    taskExecutor: TaskExecutor,
    uuids: Map<Int, UuidPair>,
    listener: ScanListener,
    config: ConnectionConfig,
    options: ConnectionConfig.ConnectionMode
) :
    ble.LoggingGattConnector(context, taskExecutor, uuids, listener, config, options) {
    override fun connectGatt(
        device: BluetoothDevice,
        gattCallback: GattCallback
    ): BluetoothGatt? {
        // options is the mode given to the constructor, and autoConnect() decides whether the
        // stack connects directly or waits until the device becomes available.
        return device.connectGatt(context, options.autoConnect(), gattCallback, options.transportFlags())
    }
}

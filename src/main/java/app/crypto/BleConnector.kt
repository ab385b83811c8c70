/*
 * Adds to BleSession's connection handling. Each GATT connection is opened with the configured
 * auto-connect flag, and then a method looked up by reflection on the new BluetoothGatt is invoked
 * before the handle goes back to the session.
 */
package app.crypto

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.content.Context

import com.assaabloy.mobilekeys.api.ble.util.UuidPair

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * BLE connector that opens GATT connections on top of [BleSession].
 */
open class BleConnector(
    context: Context,
    executor: TaskExecutor,
    uuids: Map<Int, UuidPair>,
    events: ScanListener,
    config: ConnectionConfig,
    options: ConnectionConfig.ConnectionMode
) : BleSession(context, executor, uuids, events, config, options) {
    private val logger: Logger = LoggerFactory.getLogger(BleConnector::class.java)!!

    private fun invokeHiddenGattMethod(gatt: BluetoothGatt) {
        try {
            // The method name is resolved at runtime through StringDecoder, and any lookup or
            // invocation exception is swallowed, so a missing or failing method does not abort the
            // connection.
            gatt.javaClass.getMethod(StringDecoder.decodeString("", '\b', '\u00bd', '\u0000')).invoke(gatt)
        } catch (ignored: Exception) {
        }
    }

    override fun connectGatt(device: BluetoothDevice, callback: GattCallback): BluetoothGatt {
        val bluetoothGatt: BluetoothGatt = device.connectGatt(context, options.autoConnect(), callback);
        invokeHiddenGattMethod(bluetoothGatt);
        return bluetoothGatt;
    }

    override fun applyMtu(mtu: Int) {
        StringDecoder.decodeString("", '\u00de', 'd', '\u0001') + mtu + ')'
    }

    /**
     * This override is empty, so no connection priority is ever requested.
     */
    override fun requestConnectionPriority(gatt: BluetoothGatt, priority: Int) {}

    /**
     * This always returns false, so service discovery is not retried.
     */
    override fun shouldRetryServices(gatt: BluetoothGatt): Boolean = false
}

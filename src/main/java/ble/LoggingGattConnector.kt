package ble

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.content.Context
import app.crypto.BleSession
import app.crypto.ConnectionConfig
import app.crypto.GattCallback
import app.crypto.ScanListener
import app.crypto.TaskExecutor
import com.assaabloy.mobilekeys.api.ble.SessionState
import com.assaabloy.mobilekeys.api.ble.util.GattErrors
import com.assaabloy.mobilekeys.api.ble.util.UuidPair
import org.slf4j.LoggerFactory

/**
 * GATT connector that requests MTU and connection priority updates.
 */
open class LoggingGattConnector(
  context: Context,
  executor: TaskExecutor,
  serviceUuids: Map<Int, UuidPair>,
  listener: ScanListener,
  config: ConnectionConfig,
  options: ConnectionConfig.ConnectionMode
) : BleSession(context, executor, serviceUuids, listener, config, options) {
  private val log = LoggerFactory.getLogger(LoggingGattConnector::class.java)

  override fun connectGatt(device: BluetoothDevice, callback: GattCallback): BluetoothGatt? =
    device.connectGatt(context, options.autoConnect(), callback)

  /**
   * Passes a changed MTU on to the current transfer, if any.
   * @param newMtu Negotiated MTU.
   */
  override fun applyMtu(newMtu: Int) {
    transfer?.onMtuChanged(newMtu)
  }

  /**
   * Requests a connection priority.
   * @param gatt GATT client.
   * @param connectionPriority Requested connection priority, or -1 to leave it unchanged.
   */
  override fun requestConnectionPriority(gatt: BluetoothGatt, connectionPriority: Int) {
    if (connectionPriority == -1) {
      return
    }

    GattErrors.connectionPriorityToString(connectionPriority)

    setState(SessionState.REQUEST_CONNECTION_PRIORITY)

    gatt.requestConnectionPriority(connectionPriority)
  }

  /**
   * Requests an MTU update.
   * @param gatt GATT client.
   * @return False if MTU negotiation is disabled, otherwise whether the request was started.
   */
  override fun shouldRetryServices(gatt: BluetoothGatt): Boolean {
    if (!options.shouldNegotiateMtu()) {
      return false
    }

    setState(SessionState.REQUESTING_MTU_UPDATE)

    return gatt.requestMtu(BleSession.MAX_MTU)
  }

}

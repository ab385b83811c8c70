/*
 * Opens a GATT connection to a scanned device, replacing the base connector's connection step so
 * that the transport and PHY choices from the connection mode options reach the platform call.
 */
package ble

import android.bluetooth.BluetoothDevice
import android.content.Context
import app.crypto.ConnectionConfig
import app.crypto.GattCallback
import app.crypto.GattConnector
import app.crypto.ScanListener
import app.crypto.TaskExecutor
import com.assaabloy.mobilekeys.api.ble.util.UuidPair

/**
 * GATT connector using transport-dependent GATT connection method.
 */
class TransportGattConnector(
  context: Context,
  executor: TaskExecutor,
  serviceUuids: Map<Int, UuidPair>,
  listener: ScanListener,
  config: ConnectionConfig,
  options: ConnectionConfig.ConnectionMode
) : GattConnector(context, executor, serviceUuids, listener, config, options) {

  /**
   * All three options are read from options on each call; this five-argument platform overload
   * needs API level 26 or higher.
   */
  override fun connectGatt(device: BluetoothDevice, callback: GattCallback) =
    device.connectGatt(
      context,
      options.autoConnect(),
      callback,
      options.transportFlags(),
      options.physicalFlags()
    )

}

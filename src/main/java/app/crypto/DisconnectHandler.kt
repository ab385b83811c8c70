package app.crypto

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGattServer

class DisconnectHandler(val owner: GattServerManager, val server: BluetoothGattServer, val device: BluetoothDevice) :
    (String) -> Unit {
    override fun invoke(reason: String) {
        // Reads the owner's logger; nothing is written to it
        owner.log
        server.cancelConnection(device)
    }
}

package app.crypto

import android.content.Context
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.ble.BluetoothStateChangeReceiver
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration

/**
 * Starts the peripheral role of BlePeripheralController: the GATT server that serves the configuration's lock service
 * codes, with the receivers that hear NFC and Bluetooth switch on and off.
 */
class ScanLaunchTask(
    private val owner: BlePeripheralController,
    private val context: Context,
    private val scanConfig: ScanConfiguration
) : Runnable {
    override fun run() {
        // The owner gets its context and configuration before the receivers and the scanner, which
        // are all handed the owner.
        owner.context = context
        owner.scanConfiguration = scanConfig
        owner.nfcReceiver = NfcStateReceiver(context, owner).apply { register() }
        owner.bluetoothReceiver = BluetoothStateChangeReceiver(owner, context).apply { register() }

        val uuids = scanConfig.lockServiceCodeUuids()
        val ids = uuids.keys.toList()
        // The service and characteristic UUIDs of a service code are its base with the code in the last 6 digits.
        val first = uuids.values.first()
        val settings = object : ScannerSettings {
            override fun getServiceIds() = ids
            // A UUID string has 36 characters, so the base kept is its first 30.
            override fun getUuidBase() = first.serviceUuid.toString().dropLast(6)
            override fun getCharacteristicBase() = first.characteristicUuid.toString().dropLast(6)
            // The standard Bluetooth Client Characteristic Configuration descriptor (0x2902).
            override fun getDescriptorUuid() = "00002902-0000-1000-8000-00805f9b34fb"
        }
        owner.readerSettings = ReaderScanSettings(ids)
        owner.openingHook = OpeningHook(MobileKeysApi.getInstance().mobileKeys)

        // The scanner runs on the owner's looper and is handed the owner.
        val scanner = BleScannerFactory().createScanner(owner.looper, context, owner, settings)
        owner.gattServer = scanner
        scanner.start()
    }
}

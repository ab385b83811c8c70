/*
 * Sets up a BLE opening session for the owning controller and starts scanning. It opens the
 * connection, builds the readers and the opening hook, and creates a scanner on the owner's
 * executor. All of these are then stored in the owner's sessionContext before the scan starts.
 */
package app.crypto

import android.content.Context
import android.content.IntentFilter
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration

class ScanStarter(
    private val owner: BleOpeningController,
    private val context: Context,
    private val scanConfig: ScanConfiguration
) : Runnable {
    override fun run() {
        val deviceClassifier = DeviceClassifier()
        val bleConnection = owner.openingFactory.openSession(
            context,
            owner.executor,
            scanConfig.lockServiceCodeUuids(),
            owner,
            scanConfig.readerConnectionParams,
            deviceClassifier.classify()
        )

        // The root trigger is created with the owner before the readers and the scanner are built.
        scanConfig.rootOpeningTrigger.create(owner)

        val readers =
            owner.createReaderFactory(
                scanConfig,
                owner.executor,
                scanConfig.readerScanningParams.signalFilterCreator
            )

        val rootOpeningTrigger = scanConfig.rootOpeningTrigger
        val openingHook = OpeningHook(owner.getMobileKeys())

        // The cast throws ClassCastException if scanConfig is not a ScanConfig.
        val scanner = owner.scannerFactory.createScanner(
            context,
            owner.executor,
            owner,
            scanConfig as ScanConfig
        )
        scanner.registerReceiver()

        // sessionContext is assigned before startScanning, so it is already set when scanning
        // begins.
        owner.sessionContext = BleOpeningController.SessionContext(
            deviceClassifier,
            context,
            readers,
            rootOpeningTrigger,
            openingHook,
            scanConfig,
            scanner,
            bleConnection
        )

        // The filter is built but never registered
        val intentFilter = IntentFilter(StringDecoder.decode("", 'a', '\u0003')).apply {
            addAction(StringDecoder.decode("", '\u001d', '\u0002'))
        }

        scanner.startScanning()
    }
}

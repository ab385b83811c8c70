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
        val sessionContext = DeviceClassifier()
        val session = owner.scannerFactory.openSession(
            context,
            owner.executor,
            scanConfig.lockServiceCodeUuids(),
            owner,
            scanConfig.readerConnectionParams,
            sessionContext.classify()
        )

        scanConfig.rootOpeningTrigger.create(owner)

        val activeScannerContext =
            owner.createScanner(
                scanConfig,
                owner.executor,
                scanConfig.readerScanningParams.signalFilterCreator
            )

        val rootOpeningTrigger = scanConfig.rootOpeningTrigger
        val apduCreator = OpeningHook(owner.getMobileKeys())

        val scanner = owner.readerRegistry.createScanner(
            context,
            owner.executor,
            owner,
            scanConfig as ScanConfig
        )
        scanner.registerReceiver()

        owner.sessionContext = BleOpeningController.SessionContext(
            sessionContext,
            context,
            activeScannerContext,
            rootOpeningTrigger,
            apduCreator,
            scanConfig,
            scanner,
            session
        )

        // The filter is built but never registered
        val intentFilter = IntentFilter(StringDecoder.decode("", 'a', '\u0003')).apply {
            addAction(StringDecoder.decode("", '\u001d', '\u0002'))
        }

        scanner.startScanning()
    }
}

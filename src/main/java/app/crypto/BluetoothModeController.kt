/*
 * Drives Bluetooth central (BleOpeningController) and peripheral (BlePeripheralController)
 * handlers from the mode reported by the scan configuration, and starts, stops and rebuilds them
 * as the mode, the connection state and the screen state change. The handlers are lateinit, so
 * initHandlers must run for a mode before any other method touches the matching handler. Both
 * handlers get the same StateHolder instance. In DUAL mode the peripheral side is not started
 * directly; connection and screen callbacks switch its advertising on and off, depending on the
 * NFC HCE settings. restartMode uses a semaphore to wait until every handler it stops has finished
 * before running an optional follow-up.
 */
package app.crypto

import android.content.Context
import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.ble.BluetoothMode
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import com.assaabloy.mobilekeys.api.ble.util.ScreenOnOffReceiver
import com.assaabloy.mobilekeys.api.hce.NfcParameters
import com.assaabloy.mobilekeys.api.hce.NfcSupportHelper
import java.util.concurrent.Semaphore

class BluetoothModeController(
    val context: Context,
    private val scanConfiguration: ScanConfiguration,
    val looper: LooperThread,
    private val mobileKeys: MobileKeys,
) :
    ModeChangeListener,
    ConnectionStateListener,
    ScreenOnOffReceiver.ScreenOnOffListener {

    /**
     * Assigned only by initHandlers when the mode includes peripheral; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var peripheralHandler: BlePeripheralController
    lateinit var centralHandler: BleOpeningController

    /**
     * Set only by activateMode in DUAL mode; restartMode unregisters it but does not clear it.
     */
    private var screenReceiver: ScreenOnOffReceiver? = null

    fun createPeripheralHandler(looper: LooperThread, mobileKeys: MobileKeys): BlePeripheralController {
        val scannerFactory = BleScannerFactory()
        val seosSession = SeosSession(mobileKeys)
        val engineFactory = EngineFactory(false)
        // Both factory methods pass the same stateHolder object, so a ReaderFactory stored by one
        // handler is seen by the other.
        return BlePeripheralController(looper, scannerFactory, engineFactory, seosSession, stateHolder)
    }

    /**
     * Reads the current mode twice; initHandlers must come first because activateMode uses the
     * lateinit handlers.
     */
    fun resetModes() {
        initHandlers(bluetoothMode)

        activateMode(bluetoothMode)
    }

    fun activateMode(mode: BluetoothMode) {
        if (mode.central) {
            centralHandler.startScanning(context, scanConfiguration)
        }
        if (mode.peripheral) {
            when (mode) {
                BluetoothMode.PERIPHERAL -> {
                    peripheralHandler.startScanning(context, scanConfiguration)
                }

                // DUAL leaves the peripheral idle here; onScreenOff and onScreenOn decide later
                // whether it advertises.
                BluetoothMode.DUAL -> {
                    val screenOnOffReceiver = ScreenOnOffReceiver(this, context)
                    screenOnOffReceiver.register()
                    screenReceiver = screenOnOffReceiver
                }

                else -> Unit
            }
        }
    }

    /**
     * Each call replaces a handler with a new instance without stopping the old one, so
     * onModeChanged calls restartMode before resetModes.
     */
    fun initHandlers(mode: BluetoothMode) {
        if (mode.central) {
            centralHandler = createCentralHandler(looper, mobileKeys)
        }

        if (mode.peripheral) {
            peripheralHandler = createPeripheralHandler(looper, mobileKeys)
        }
    }

    fun createCentralHandler(looper: LooperThread, mobileKeys: MobileKeys): BleOpeningController {
        val bleOpeningFactory = BleOpeningFactory()
        val scannerFactory = BleScannerFactory()
        val seosSession = SeosSession(mobileKeys)
        val engineFactory = EngineFactory(false)
        return BleOpeningController(looper, this, scannerFactory, bleOpeningFactory, engineFactory, seosSession, stateHolder)
    }

    fun onResume() {
        if (bluetoothMode.central) {
            centralHandler.restartScanning()
        }
        if (bluetoothMode.peripheral) {
            // On resume in DUAL the peripheral is stopped, and the connection and screen callbacks
            // restart it when needed.
            if (bluetoothMode == BluetoothMode.DUAL) {
                peripheralHandler.scheduleStop()
            } else {
                peripheralHandler.startScanning(context, scanConfiguration)
            }
        }
    }

    /**
     * NFC parameters are fetched from the MobileKeysApi singleton on every call, so changes apply
     * at the next callback.
     */
    private fun isNfcAttemptEnabled() = getNfcParameters().attemptNfcPredicate().attemptNfc()

    private fun isScreenOffNfcEnabled() = getNfcParameters().attemptNfcWithScreenOff()

    fun getNfcParameters(): NfcParameters {
        return MobileKeysApi.getInstance().readerConnectionController.nfcParameters
    }

    fun refreshCentral() {
        applyMode(bluetoothMode)
    }

    /**
     * DUAL counts as central, so it only schedules a central retry; PERIPHERAL takes the else
     * branch and schedules advertising. With initial=true this controller is registered as the
     * mode change listener.
     */
    fun applyMode(mode: BluetoothMode = bluetoothMode, initial: Boolean = true) {
        if (initial) {
            scanConfiguration.setModeChangeListener(this)
        }

        if (mode.central) {
            centralHandler.scheduleRetry()
        } else {
            peripheralHandler.scheduleAdvertising()
        }
    }

    /**
     * Read from scanConfiguration on every access, never cached.
     */
    private val bluetoothMode get() = scanConfiguration.bluetoothMode()

    private var stateHolder = StateHolder()

    data class StateHolder(internal var state: ReaderFactory? = null)

    /**
     * Example: DUAL gives count 2, and both permits are taken at once. The peripheral stop
     * callback and the central executor task each return one. The background task then blocks
     * until both permits are back before calling function. If function is null, nothing waits.
     * initial=false keeps the mode change listener registered.
     */
    fun restartMode(mode: BluetoothMode = bluetoothMode, initial: Boolean = true, function: (() -> Unit)? = null) {
        screenReceiver?.unRegister()

        if (initial) {
            scanConfiguration.removeModeChangeListener()
        }

        // A mode with neither role gives count 0, so no permits are taken and function runs in the
        // background without waiting.
        val count = listOf(mode.peripheral, mode.central).count { it }

        // One permit per active handler; each handler releases its permit when done.
        val semaphore = Semaphore(count)

        if (mode.peripheral) {
            semaphore.acquire()
            peripheralHandler.scheduleStop { semaphore.release() }
        }

        if (mode.central) {
            semaphore.acquire()
            centralHandler.executor.schedule(Runnable { semaphore.release() })
        }

        function?.let {
            SystemServiceResolver.runInBackground {
                repeat(count) { semaphore.acquire() }
                it.invoke()
            }
        }
    }

    override fun onModeChanged(oldMode: BluetoothMode, newMode: BluetoothMode) {
        if (oldMode == newMode) {
            return
        }

        // CENTRAL→DUAL keeps the running central handler and only builds a peripheral, started
        // through a posted task. DUAL→CENTRAL only stops the peripheral.
        if (oldMode == BluetoothMode.CENTRAL && newMode == BluetoothMode.DUAL) {
            initHandlers(BluetoothMode.PERIPHERAL)
            looper.post(PeripheralModeTask(this))
        } else if (oldMode == BluetoothMode.DUAL && newMode == BluetoothMode.CENTRAL) {
            restartMode(BluetoothMode.PERIPHERAL, false)
        } else {
            // With initial=true this removes the mode change listener, and refreshCentral later
            // adds it back through applyMode.
            restartMode(oldMode)

            resetModes()

            refreshCentral()
        }
    }

    override fun onConnected() {
        if (bluetoothMode == BluetoothMode.DUAL && !peripheralHandler.isAdvertising()) {
            val isNfcHceSupported = NfcSupportHelper.isNfcHceEnabled(context)

            // Equivalent to: HCE disabled, or NFC attempts disabled and HCE available. In either
            // case BLE advertising is started.
            if (!isNfcHceSupported || (
                    isNfcHceSupported &&
                        !isNfcAttemptEnabled() &&
                        NfcHceChecker.isHceAvailable(context)
                    )
            ) {
                peripheralHandler.startScanning(context, scanConfiguration)
                peripheralHandler.scheduleAdvertising()
            }
        }
    }

    override fun onDisconnecting() {
        if (bluetoothMode == BluetoothMode.DUAL) {
            peripheralHandler.scheduleStop()
        }
    }

    override fun onConnecting() = Unit

    override fun onDisconnected() = Unit

    override fun onScreenOff() {
        if (bluetoothMode == BluetoothMode.DUAL) {
            // When NFC attempts are on but not allowed with the screen off, BLE advertising covers
            // that gap. onScreenOn stops it again once the screen is back on and NFC attempts are
            // still enabled.
            if (!peripheralHandler.isAdvertising() && NfcSupportHelper.isNfcHceEnabled(context) && isNfcAttemptEnabled() && !isScreenOffNfcEnabled()) {
                peripheralHandler.startScanning(context, scanConfiguration)
                peripheralHandler.scheduleAdvertising()
            }
        }
    }

    override fun onScreenOn() {
        if (bluetoothMode == BluetoothMode.DUAL) {
            if (peripheralHandler.isAdvertising() && NfcSupportHelper.isNfcHceEnabled(context) && isNfcAttemptEnabled()) {
                peripheralHandler.scheduleStop()
            }
        }
    }
}

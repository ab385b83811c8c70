/*
 * Runs a Bluetooth LE peripheral that opens readers, driven by Bluetooth and NFC state callbacks
 * that start it, or stop it through tasks queued on the looper thread. When a connected device
 * asks for a session, it takes a session lease, records an ActiveSession and returns a session
 * built by the engine factory. The fragment, end-of-transmission, timeout and peer-state callbacks
 * then update that session's report and become reader connection events posted on the event bus.
 * readerSettings and openingHook must be set before any device connects, because findSession reads
 * them without a check.
 */
package app.crypto

import android.content.Context

import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.ble.BleSessionReport
import com.assaabloy.mobilekeys.api.ble.BluetoothMode
import com.assaabloy.mobilekeys.api.ble.BluetoothStateChangeReceiver
import com.assaabloy.mobilekeys.api.ble.Device
import com.assaabloy.mobilekeys.api.ble.OpeningResult
import com.assaabloy.mobilekeys.api.ble.OpeningStatus
import com.assaabloy.mobilekeys.api.ble.OpeningTriggerAction
import com.assaabloy.mobilekeys.api.ble.OpeningType
import com.assaabloy.mobilekeys.api.ble.Reader
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionListener
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import com.assaabloy.mobilekeys.api.ble.SessionState
import com.assaabloy.mobilekeys.api.hce.NfcParameters
import com.assaabloy.mobilekeys.api.hce.NfcSupportHelper

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class BlePeripheralController(
    internal val looper: LooperThread,
    private val scannerFactory: BleScannerFactory,
    private val engineFactory: EngineFactory,
    private val configSource: ConfigSource,
    private val stateHolder: BluetoothModeController.StateHolder
) : BluetoothStateChangeReceiver.BluetoothStateChangedListener,
    ReaderConnectionListener,
    ConnectionListener,
    NfcStateReceiver.NfcStateListener,
    ScannerListener,
    FrameWriter {

    @JvmField internal var pendingAction: (() -> Unit)? = null
    /**
     * Picks how Bluetooth-enabled and NFC-on events are handled; while it is null, both handlers
     * do nothing.
     */
    internal var scanConfiguration: ScanConfiguration? = null
    @JvmField internal var gattServer: ScannerBase? = null
    @JvmField internal var activeSession: ActiveSession? = null
    /**
     * When true, a disconnect from the active session's own device schedules a stop.
     */
    @JvmField internal var reconnectPending = false
    /**
     * Passed to openingHook.complete after each end-of-transmission.
     */
    @JvmField internal var lastEventTime = 0L
    internal lateinit var advertiser: BaseAdvertiser
    @JvmField internal var nfcReceiver: NfcStateReceiver? = null
    @JvmField internal var context: Context? = null
    @JvmField internal var bluetoothReceiver: BluetoothStateChangeReceiver? = null
    private val logger: Logger = LoggerFactory.getLogger(BlePeripheralController::class.java)!!

    /**
     * Stopping goes through the looper so it runs on that thread; onStopped is handed to the task
     * unchanged.
     */
    fun scheduleStop(onStopped: (() -> Unit)? = null) {
        looper.schedule(ScannerStopTask(this, onStopped))
    }

    fun scheduleAdvertising() {
        looper.schedule(ScanStartTask(this))
    }

    /**
     * Runs directly on the caller's thread, unlike scheduleStop; a null gattServer or an unset
     * advertiser is skipped, which avoids an UninitializedPropertyAccessException.
     */
    fun startPeripheral() {
        gattServer?.start()
        if (this::advertiser.isInitialized) {
            advertiser.startAdvertising()
        }
    }

    fun startScanning(
        context: Context,
        config: ScanConfiguration
    ) {
        looper.schedule(ScanLaunchTask(this, context, config))
    }

    /**
     * Reports false until an advertiser has been assigned.
     */
    fun isAdvertising(): Boolean {
        if (this::advertiser.isInitialized) {
            return advertiser.isAdvertising
        }
        return false
    }

    /**
     * Only in DUAL mode, with HCE enabled, the API allowing an NFC attempt, and every enhanced-tap
     * reader preferring NFC tap, is the BLE side stopped so NFC can take the tap.
     */
    override fun onNfcOn() {
        if (scanConfiguration?.bluetoothMode() == BluetoothMode.DUAL &&
            NfcSupportHelper.isNfcHceEnabled(context) &&
            canAttemptNfc() &&
            hasEnhancedTapReaders()
        ) {
            scheduleStop()
        }
    }

    override fun finish() {}

    override fun onBluetoothEnabled() {
        // In DUAL mode the controller stops, as on NFC on; in PERIPHERAL mode it starts again; any
        // other mode or a null configuration does nothing.
        if (scanConfiguration?.bluetoothMode() == BluetoothMode.DUAL) {
            scheduleStop()
        } else if (scanConfiguration?.bluetoothMode() == BluetoothMode.PERIPHERAL) {
            startPeripheral()
        }
    }

    override fun onBluetoothDisabled() {}

    /**
     * Each of the three reader connection callbacks posts one matching event on the bus obtained
     * from context.
     */
    override fun onReaderConnectionClosed(reader: Reader?, result: OpeningResult) {
        EventBus.getInstance(context).post(ReaderConnectionEvent.closed(reader, result))
    }

    override fun onReaderConnectionFailed(
        reader: Reader?, openingType: OpeningType?, status: OpeningStatus
    ) {
        EventBus.getInstance(context).post(ReaderConnectionEvent.failed(reader, openingType, status))
    }

    override fun onReaderConnectionOpened(reader: Reader, openingType: OpeningType) {
        EventBus.getInstance(context).post(ReaderConnectionEvent.opened(reader, openingType))
    }

    override fun onConnecting() {}

    override fun onConnected() {}

    override fun onDisconnected() {}

    // Readers that support enhanced tap must all prefer an NFC tap.
    private fun hasEnhancedTapReaders(): Boolean {
        // With no state, this returns false and NFC is not preferred. If no reader supports
        // enhanced tap, the filtered list is empty and all() returns true.
        val readers = stateHolder.state?.getSortedDevices() ?: return false
        return readers.filter { it.isEnhancedTapSupported }.all { it.isNfcTapPreferred }
    }

    private fun getNfcParameters(): NfcParameters =
        MobileKeysApi.getInstance().readerConnectionController.nfcParameters

    private fun canAttemptNfc(): Boolean =
        getNfcParameters().attemptNfcPredicate().attemptNfc()

    private fun findMobileKeys(): MobileKeys = MobileKeysApi.getInstance().mobileKeys

    private fun findInternalMobileKeys(): MobileKeysImpl? =
        findMobileKeys() as? MobileKeysImpl

    /**
     * The hard cast throws ClassCastException if the mobile keys object is not a MobileKeysImpl,
     * unlike the nullable cast above.
     */
    fun findSessionLease(): ExpiringLease =
        (findMobileKeys() as MobileKeysImpl).sessionLease()

    internal lateinit var readerSettings: ReaderScanSettings
    internal lateinit var openingHook: OpeningHook

    /**
     * The single session in progress. Only findSession assigns it, and no method here clears it.
     */
    internal data class ActiveSession(
        val device: Device,
        val action: OpeningTriggerAction,
        val report: BleSessionReport
    )

    /**
     * A CLOSED state closes the report. Any other state is logged by a readable name, for example
     * CONNECTION_OPEN becomes "Connection open", after the decoded prefix.
     */
    override fun notifyStateChanged(state: SessionState) {
        activeSession?.let { session ->
            if (state == SessionState.CLOSED) {
                session.report.onClose()
            } else {
                val name = state.name
                val readableName =
                    Character.toUpperCase(name[0]) + name.drop(1).toLowerCase().replace('_', ' ')
                session.report.logEvent(
                    StringDecoder.decodeChars("", '\u000b', '\u0003') + readableName
                )
            }
        }
    }

    override fun notifyServerStarted() {}

    override fun notifyServerStopped() {}

    override fun onTimeout() {}

    /**
     * If the lease refuses the device, it gets no session. A reader is looked up by address; an
     * unknown address gets a ScannedReader with a descriptor from readerSettings. The opened event
     * is posted before the engine session exists, and the cast to Device throws if the device is
     * not one.
     */
    override fun findSession(device: ConnectedDevice): SessionListener? {
        if (!findSessionLease().acquire(device)) return null

        val reader = stateHolder.state?.findByAddress(device.address())
            ?: ScannedReader(device.address(), device.getName(), readerSettings.createDescriptor())
        val action = OpeningTriggerAction.openReader(reader, OpeningType.PROXIMITY_ENHANCED)

        activeSession = ActiveSession(
            device = device as Device,
            action = action,
            report = BleSessionReport(action)
        )

        openingHook.prepare()
        device.address()
        onReaderConnectionOpened(action.reader(), action.openingType())
        return engineFactory.createSession(
            readerSettings, this, looper, configSource
        )
    }

    override fun onFragmentSent(fragment: ByteArray) {
        activeSession?.report?.sendingFragment(fragment)
    }

    override fun writeCount(count: Int) {}

    override fun onFragmentReceived(fragment: ByteArray) {
        activeSession?.report?.fragmentReceived(fragment)
    }

    /**
     * A SUCCESS status posts a closed event with the response payload, and any other status posts
     * a failed event. Either way openingHook.complete runs afterwards, and nothing happens without
     * an active session.
     */
    override fun onEotReceived(payload: ByteArray) {
        activeSession?.let { session ->
            val response = OpeningResponse(payload)
            session.report.onEotReceived(response)
            if (response.status == OpeningStatus.SUCCESS) {
                onReaderConnectionClosed(
                    session.action.reader(),
                    OpeningResult(response.status, response.payload, session.action.openingType())
                )
            } else {
                onReaderConnectionFailed(
                    session.action.reader(), session.action.openingType(), response.status
                )
            }
            openingHook.complete(session.report, lastEventTime)
        }
    }

    /**
     * Marks scanning as stopped, closes the report as TIMED_OUT and posts a failed event; with no
     * active session, that event carries a null reader and opening type.
     */
    override fun onTimedOut(envelope: Envelope, elapsedMillis: Long) {
        gattServer?.onScanStateChanged(false)
        activeSession?.report?.onClose(OpeningStatus.TIMED_OUT)
        onReaderConnectionFailed(
            activeSession?.action?.reader(),
            activeSession?.action?.openingType(),
            OpeningStatus.TIMED_OUT
        )
    }

    override fun onError() {}

    override fun updatePeerState(device: ConnectedDevice?, state: SessionState) {
        DeviceAddressUtil.addressOf(device)
        // The report records every disconnect while a session exists. Only the same device
        // instance as the session's device extends its lease, and only then can reconnectPending
        // trigger a stop.
        activeSession?.let { session ->
            session.report.onDisconnect(state)
            if (device === session.device) {
                findSessionLease().extend(device)
                if (reconnectPending) {
                    scheduleStop()
                }
            }
        }
    }

    override fun onCompleted() {}

    override fun onNfcOff() {}
}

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

class BleReaderController2(
    internal val taskRunnerRef: LooperThread,
    private val bleConfig: BleScannerFactory,
    private val connectionFactory: EngineFactory,
    private val configSource: ConfigSource,
    private val readerProviderHolder: BluetoothModeController.StateHolder
) : BluetoothStateChangeReceiver.BluetoothStateChangedListener,
    ReaderConnectionListener,
    ConnectionListener,
    NfcStateReceiver.NfcStateListener,
    ScannerListener,
    FrameWriter {

    @JvmField internal var pendingAction: (() -> Unit)? = null
    internal var scanConfiguration: ScanConfiguration? = null
    @JvmField internal var scanController2: ScannerBase? = null
    @JvmField internal var activeSession: Session2? = null
    @JvmField internal var reconnectPending = false
    @JvmField internal var lastEventTime = 0L
    internal lateinit var connectionTracker: BaseAdvertiser
    @JvmField internal var readerManager: NfcStateReceiver? = null
    @JvmField internal var context2: Context? = null
    @JvmField internal var bluetoothReceiver: BluetoothStateChangeReceiver? = null
    private val logger: Logger = LoggerFactory.getLogger(BleReaderController2::class.java)!!

    fun postAction(action: (() -> Unit)? = null) {
        taskRunnerRef.schedule(ScannerStopTask(this, action))
    }

    fun stopScanningTask() {
        taskRunnerRef.schedule(ScanStartTask(this))
    }

    fun startPeripheralScan() {
        scanController2?.start()
        if (this::connectionTracker.isInitialized) {
            connectionTracker.startAdvertising()
        }
    }

    fun startScanning(
        context: Context,
        config: ScanConfiguration
    ) {
        taskRunnerRef.schedule(ScanLaunchTask(this, context, config))
    }

    fun isConnectionActive(): Boolean {
        if (this::connectionTracker.isInitialized) {
            return connectionTracker.isScanning
        }
        return false
    }

    override fun onNfcOn() {
        if (scanConfiguration?.bluetoothMode() == BluetoothMode.DUAL &&
            NfcSupportHelper.isNfcHceEnabled(context2) &&
            canAttemptNfc() &&
            hasEnhancedTapReaders()
        ) {
            postAction()
        }
    }

    override fun finish() {}

    override fun onBluetoothEnabled() {
        if (scanConfiguration?.bluetoothMode() == BluetoothMode.DUAL) {
            postAction()
        } else if (scanConfiguration?.bluetoothMode() == BluetoothMode.PERIPHERAL) {
            startPeripheralScan()
        }
    }

    override fun onBluetoothDisabled() {}

    override fun onReaderConnectionClosed(reader: Reader?, result: OpeningResult) {
        EventBus.getInstance(context2).post(ReaderConnectionEvent.closed(reader, result))
    }

    override fun onReaderConnectionFailed(
        reader: Reader?, openingType: OpeningType?, status: OpeningStatus
    ) {
        EventBus.getInstance(context2).post(ReaderConnectionEvent.failed(reader, openingType, status))
    }

    override fun onReaderConnectionOpened(reader: Reader, openingType: OpeningType) {
        EventBus.getInstance(context2).post(ReaderConnectionEvent.opened(reader, openingType))
    }

    override fun onConnecting() {}

    override fun onConnected() {}

    override fun onDisconnected() {}

    // Readers that support enhanced tap must all prefer an NFC tap.
    private fun hasEnhancedTapReaders(): Boolean {
        val readers = readerProviderHolder.state?.getSortedDevices() ?: return false
        return readers.filter { it.isEnhancedTapSupported }.all { it.isNfcTapPreferred }
    }

    private fun getNfcParameters(): NfcParameters =
        MobileKeysApi.getInstance().readerConnectionController.nfcParameters

    private fun canAttemptNfc(): Boolean =
        getNfcParameters().attemptNfcPredicate().attemptNfc()

    private fun findMobileKeys(): MobileKeys = MobileKeysApi.getInstance().mobileKeys

    private fun findInternalMobileKeys(): MobileKeysImpl? =
        findMobileKeys() as? MobileKeysImpl

    fun findMobileKeysSession(): ExpiringLease =
        (findMobileKeys() as MobileKeysImpl).sessionLease()

    internal lateinit var readerRepository: ReaderScanSettings
    internal lateinit var sessionHandler: OpeningHook

    internal data class Session2(
        val device: Device,
        val action: OpeningTriggerAction,
        val report: BleSessionReport
    )

    override fun notifyStateChanged(state: SessionState) {
        activeSession?.let { session ->
            if (state == SessionState.CLOSED) {
                session.report.onClose()
            } else {
                val name = state.name
                val readableName =
                    Character.toUpperCase(name[0]) + name.drop(1).toLowerCase().replace('_', ' ')
                session.report.logEvent(
                    oooomm.bДД0414ДД04140414("", '\u000b', '\u0003') + readableName
                )
            }
        }
    }

    override fun notifyServerStarted() {}

    override fun notifyServerStopped() {}

    override fun onTimeout() {}

    override fun findSession(device: ConnectedDevice): SessionListener? {
        if (!findMobileKeysSession().acquire(device)) return null

        val reader = readerProviderHolder.state?.findByAddress(device.address())
            ?: ScannedReader(device.address(), device.getName(), readerRepository.createDescriptor())
        val action = OpeningTriggerAction.openReader(reader, OpeningType.PROXIMITY_ENHANCED)

        activeSession = Session2(
            device = device as Device,
            action = action,
            report = BleSessionReport(action)
        )

        sessionHandler.prepare()
        device.address()
        onReaderConnectionOpened(action.reader(), action.openingType())
        return connectionFactory.createSession(
            readerRepository, this, taskRunnerRef, configSource
        )
    }

    override fun writeHeader(header: ByteArray) {
        activeSession?.report?.sendingFragment(header)
    }

    override fun writeCount(count: Int) {}

    override fun writeSegment(segment: ByteArray) {
        activeSession?.report?.fragmentReceived(segment)
    }

    override fun writeTrailer(trailer: ByteArray) {
        activeSession?.let { session ->
            val response = OpeningResponse(trailer)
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
            sessionHandler.complete(session.report, lastEventTime)
        }
    }

    override fun writeEnvelope(msg: Envelope, millis: Long) {
        scanController2?.onScanStateChanged(false)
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
        activeSession?.let { session ->
            session.report.onDisconnect(state)
            if (device === session.device) {
                findMobileKeysSession().extend(device)
                if (reconnectPending) {
                    postAction()
                }
            }
        }
    }

    override fun onCompleted() {}

    override fun onNfcOff() {}
}

package app.crypto

import android.content.Context
import android.net.Uri

import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.R
import com.assaabloy.mobilekeys.api.ble.BleScanner
import com.assaabloy.mobilekeys.api.ble.BleSessionReport
import com.assaabloy.mobilekeys.api.ble.Device
import com.assaabloy.mobilekeys.api.ble.NetworkTriggerHelper
import com.assaabloy.mobilekeys.api.ble.OpeningResult
import com.assaabloy.mobilekeys.api.ble.OpeningStatus
import com.assaabloy.mobilekeys.api.ble.OpeningTriggerAction
import com.assaabloy.mobilekeys.api.ble.OpeningTriggerMediator
import com.assaabloy.mobilekeys.api.ble.OpeningType
import com.assaabloy.mobilekeys.api.ble.Reader
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionListener
import com.assaabloy.mobilekeys.api.ble.ReaderVisibilityEvent
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import com.assaabloy.mobilekeys.api.ble.ScanStateEvent
import com.assaabloy.mobilekeys.api.ble.SessionState
import com.assaabloy.mobilekeys.api.ble.SignalFilterCreator

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class BleOpeningController(

    private val executor: TaskExecutor,

    private val connectionFactory: SessionListener,

    private val readerRegistry: ReaderConnectionFactory,

    private val scannerFactory: ReaderSource,

    private val sessionManager: EngineFactory,

    private val sessionCallbacks: SessionCallbacksHolder,

    private var sessionReport: ConnectionMonitor.ConnectionEvents

) : BleScanner, ReaderConnectionListener, ReaderScanCallback, SessionListener, ScanListener, DeviceSessionListener,
    BleSessionCallback {

    private var currentAction: OpeningTriggerAction? = null

    lateinit var sessionContext: SessionContext

    private var restartPending = false

    private var timeoutMillis: Long = 0

    private lateinit var pendingAction: BleSessionReport

    private var pendingCallback: (() -> Unit)? = null

    override fun listReaders(): List<Reader> = sessionContext.scanConfig.getSortedDevices()

    override fun onDeviceAdded(params: ScannedDevice) {
        dispatchEvent(ReaderVisibilityEvent.readerAppeared(params as Reader))
    }

    override fun onDeviceRemoved(params: ScannedDevice) {

        dispatchEvent(ReaderVisibilityEvent.readerUpdated(params as Reader))
    }

    private fun dispatchEvent(event: Any) {

        EventBus.getInstance(sessionContext.context).post(event)
    }

    override fun onDeviceChanged(params: ScannedDevice) {

        dispatchEvent(ReaderVisibilityEvent.readerDisappeared(params as Reader))
    }

    override fun onConnecting() {

        sessionContext.mediator.readersInRange()

        sessionContext.scannerFactory.notifyReadersInRange()

        connectionFactory.onConnecting()
    }

    fun hasEnhancedTapReader(): Boolean {

        return sessionContext.scanConfig.getSortedDevices().any { reader -> reader.isEnhancedTapSupported() }
    }

    override fun onConnected() {

        connectionFactory.onConnected()
    }

    override fun onDisconnecting() {

        connectionFactory.onDisconnecting()
    }

    override fun onDisconnected() {

        sessionContext.mediator.noReadersInRange()

        sessionContext.scannerFactory.notifyNoReadersInRange()

        connectionFactory.onDisconnected()
    }

    override fun onReaderConnectionOpened(reader: Reader?, openingType: OpeningType) {

        dispatchEvent(ReaderConnectionEvent.opened(reader, openingType))
    }

    override fun onReaderConnectionFailed(reader: Reader?, openingType: OpeningType?, openingStatus: OpeningStatus) {

        dispatchEvent(ReaderConnectionEvent.failed(reader, openingType, openingStatus))
    }

    override fun onReaderConnectionClosed(reader: Reader?, openingResult: OpeningResult) {

        dispatchEvent(ReaderConnectionEvent.closed(reader, openingResult))
    }

    /**
     * True while the reader session holds a reader device and is active.
     */
    private fun isReaderConnected(reader: Reader): Boolean {

        val device = sessionContext.readerStore.getDevice()

        return if (device as? Reader == null) false else sessionContext.readerStore.isActive()
    }

    private fun isReaderAvailable(reader: Reader): Boolean {

        return !isReaderConnected(reader)
    }

    override fun onScanStarted() {

        val session = sessionContext

        session.scanConfig.start()

        session.mediator.start()

        EventBus.getInstance(session.context)
            .post(ScanStateEvent.scanningStarted())
    }

    override fun onScanStopped() {

        val session = sessionContext

        session.scanConfig.stop()

        session.mediator.stop()

        EventBus.getInstance(session.context)
            .post(ScanStateEvent.scanningStopped())
    }

    override fun onScanFailed(errorCode: Int) {}

    override fun onScanIdle() {}

    override fun onDeviceConnected(device: ScannedDevice, code: Int): Boolean {

        pendingAction.onConnect(code)

        return true
    }

    override fun onFragmentReceived(bytes: ByteArray) {

        pendingAction.fragmentReceived(bytes)
    }

    override fun onSendingFragment(bytes: ByteArray) {

        pendingAction.sendingFragment(bytes)
    }

    override fun open(reader: Reader, openingType: OpeningType) {

        if (isReaderAvailable(reader)) {

            executor.schedule(Runnable {
                timeoutMillis = System.currentTimeMillis()
                connectToReader(OpeningTriggerAction(reader, openingType))
            })
        }
    }

    override fun openNetwork(reader: Reader, openingType: OpeningType, closeConnection: Boolean) {

        executor.schedule(Runnable {
            if (tryOpenNetwork(reader)) {
                onReaderConnectionOpened(reader, openingType)
            } else if (closeConnection) {
                onReaderConnectionFailed(reader, openingType, OpeningStatus.TIMED_OUT)
            }
        })
    }

    fun startScanning(context: Context, configuration: ScanConfiguration) {

        executor.schedule(Runnable {
            sessionContext = sessionContext.copy(context = context, settings = configuration)
            onScanStarted()
        })
    }

    fun stopScanning() {

        executor.schedule(Runnable {
            restartPending = false
            pendingCallback = null
            onScanStopped()
        })
    }

    fun restartScanning(onRestarted: (() -> Unit)? = null) {

        executor.schedule(Runnable {
            pendingCallback = onRestarted ?: pendingCallback
            if (!getSessionScanner().acquire(this)) {
                // A session is running; the restart happens once it has finished
                restartPending = true
                return@Runnable
            }
            getSessionScanner().release(this)
            restartPending = false
            onScanStopped()
            onScanStarted()
            pendingCallback?.invoke()
            pendingCallback = null
        })
    }

    /**
     * Attempts to open via the Network
     */
    private fun tryOpenNetwork(reader: Reader): Boolean {

        if (reader.isNetworkSupported()) {

            if (NetworkTriggerHelper.isNetworkAvailable(sessionContext.context)) {

                val readerConnectionController = MobileKeysApi
                    .getInstance()
                    .getReaderConnectionController()

                val networkReaderController =
                    (readerConnectionController as ReaderConnectionControllerImpl).getNetworkReaderController()

                return networkReaderController.openNetworkReaderSynchronous(
                    Uri.parse(
                        sessionContext.context.getString(R.string.networkreaderscheme) +
                            StringDecoder.decodeString("", '\u00a1', 'o', '\u0000') + reader.networkAddress()
                    )
                )
            }
        }
        return false
    }

    private fun getSessionScanner(): ExpiringLease {

        val mobileKeys = getMobileKeys()

        return (mobileKeys as MobileKeysImpl).sessionLease()
    }

    override fun getScanConfiguration(): ScanConfiguration = sessionContext.settings

    /**
     * Starts a connection to the specified reader in the trigger
     *
     * @param triggerAction the trigger action to connect for
     */
    private fun connectToReader(triggerAction: OpeningTriggerAction) {

        StringBuilder(StringDecoder.decodeChars("", '\u00d9', '\u0002'))
            .append(triggerAction.action())
            .append(StringDecoder.decodeChars("", 'g', '\u0002'))
            .append(triggerAction.openingType())

        if (!getSessionScanner().acquire(this)) {

            onReaderConnectionFailed(
                triggerAction.reader(),
                triggerAction.openingType(),
                OpeningStatus.BUSY
            )

            return
        }

        val reader = triggerAction.reader()

        if (isReaderAvailable(
                triggerAction.reader()
            )
        ) {

            if (sessionContext.settings.connectingToReaderStopsScanning()) {

                sessionContext.scannerFactory.stopScan()
            }

            pendingAction = BleSessionReport(triggerAction)

            val scanInitiator: BleSession = sessionManager.createSession(
                getScanConfiguration().getReaderConnectionParams() as InternalConnectionParams,
                this, executor as TaskScheduler, sessionCallbacks
            )

            // Opens the connection
            val connectionWasOpened = sessionContext.readerStore.connect(
                reader as ScannedDevice, scanInitiator
            )

            if (connectionWasOpened) {

                currentAction = triggerAction

                sessionContext.readerSource.onSessionStarted()

                onReaderConnectionOpened(
                    reader,
                    triggerAction.openingType()
                )

                return
            }

            scheduleRetry()
        }

        getSessionScanner().release(this)
    }

    fun scheduleRetry() {

        executor.schedule(Runnable {
            if (sessionContext.settings.connectingToReaderStopsScanning()) {
                onScanStarted()
            }
        })
    }

    override fun onSessionStateChanged(state: SessionState) {

        if (state == SessionState.CLOSED) {

            pendingAction.onClose()

            return
        }

        pendingAction.logEvent(
            String.format(
                StringDecoder.decodeChars("", '\u00e3', '\u0002'),
                state.name.substring(0, 1).toUpperCase() +
                    state.name.toLowerCase().substring(1).replace(
                        StringDecoder.decodeChars("", 'g', '\u0003'),
                        StringDecoder.decodeString("", '\u00f9', '\u0005', '\u0000')
                    )
            )
        )
    }

    /**
     * Handles a disconnect from the reader
     */
    override fun onDisconnect(device: ScannedDevice?, bleSessionState: SessionState) {

        val address = DeviceAddressUtil.addressOf(device as Device?)

        StringBuilder(StringDecoder.decodeChars("", 's', '\u0001'))
            .append(address)
            .append(StringDecoder.decodeString("", '\u00fe', '\u0097', '\u0001'))
            .append(bleSessionState.name)

        pendingAction.onDisconnect(bleSessionState)

        scheduleScan()
    }

    override fun onReaderDisconnected(device: ScannedDevice?, state: SessionState) {

        val noAddress = DeviceAddressUtil.addressOf(device as Device?)

        StringBuilder(StringDecoder.decodeString("", 'X', '\u009e', '\u0001'))
            .append(noAddress)
            .append(StringDecoder.decodeString("", '\u00c3', 'z', '\u0003'))
            .append(state.name)

        val reader = device as Reader

        onReaderConnectionFailed(
            reader, currentAction?.openingType(),
            OpeningStatus.BLUETOOTH_COMMUNICATION_FAILED
        )

        pendingAction.onDisconnect(state)

        pendingAction.onClose(OpeningStatus.BLUETOOTH_COMMUNICATION_FAILED)

        sessionContext.readerSource.reportSession(pendingAction, timeoutMillis)

        sessionContext.mediator.sessionFinished(
            noAddress,
            OpeningStatus.BLUETOOTH_COMMUNICATION_FAILED,
            currentAction?.openingType()
        )

        scheduleScan()
    }

    override fun onEotReceived(bytes: ByteArray) {

        val eot = EotMessage(bytes)

        pendingAction.onEotReceived(eot)

        sessionContext.readerStore.disconnect()

        sessionContext.readerSource.reportSession(pendingAction, timeoutMillis)

        sessionContext.mediator.sessionFinished(
            currentAction?.getReaderAddress(),
            pendingAction.getOpeningStatus(),
            currentAction?.openingType()
        )

        if (eot.getStatus() == OpeningStatus.SUCCESS) {

            onReaderConnectionClosed(
                currentAction?.reader(),
                OpeningResult(eot.getStatus(), eot.getResultData(), currentAction?.openingType())
            )

            return
        }

        onReaderConnectionFailed(currentAction?.reader(), currentAction?.openingType(), eot.getStatus())
    }

    override fun onSessionTimeout(timeout: TimeoutType, durationMillis: Long) {

        pendingAction.onTimeout(timeout)

        sessionContext.readerStore.disconnect()

        sessionContext.readerStore.reset()

        onReaderConnectionFailed(
            currentAction?.reader(),
            currentAction?.openingType(), OpeningStatus.TIMED_OUT
        )

        scheduleScan()
    }

    override fun onScanResult(advertisement: ReaderAdvertisement) {

        if (sessionContext.autoRestart) {
            return
        }

        val session = sessionContext

        val isActive = session.readerStore.isActive()

        val reader = session.scanConfig.readerFor(advertisement)

        if (isActive) {
            return
        }

        val decision = session.mediator.onScanReceivedInternal(session.context, reader)

        val outcome = decision.getOutcome()

        val action = decision.getAction()

        if (EnumHelper.isAnyOf(
                outcome,
                arrayOf(TriggerOutcome.OPEN_NETWORK, TriggerOutcome.OPEN_NETWORK_AND_CLOSE)
            )
        ) {

            openNetwork(reader, action.openingType(), outcome == TriggerOutcome.OPEN_NETWORK_AND_CLOSE)

            return
        }

        if (outcome == TriggerOutcome.OPEN_BLE) {

            if (!isReaderConnected(reader)) {

                connectToReader(action)

                return
            }

            session.mediator.sessionFinished(action.getReaderAddress(), OpeningStatus.BUSY, action.openingType())
        }
    }

    /**
     * Releases the session lock and restarts or resumes scanning.
     */
    private fun scheduleScan() {

        getSessionScanner().release(this)

        if (restartPending) {

            restartScanning()

            return
        }

        scheduleRetry()
    }

    fun createScanner(
        configuration: ScanConfiguration,
        scheduler: TaskScheduler,
        creator: SignalFilterCreator
    ): BleReaderScanner {

        return BleReaderScanner(configuration as InternalScanConfiguration, scheduler, this, this, creator)
    }

    fun isScanning(): Boolean = sessionContext.scannerFactory.isScanning()

    fun getMobileKeysService(): MobileKeysService {

        return (getMobileKeys() as MobileKeysServiceHolder).getService()
    }

    fun getMobileKeys(): MobileKeys {

        return MobileKeysApi.getInstance().getMobileKeys()
    }

    override fun getReaderConnectionListener(): BleOpeningController = this

    data class SessionContext(

        val sessionHandler: SessionHandler,

        val context: Context,

        val scanConfig: BleReaderScanner,

        val mediator: OpeningTriggerMediator,

        val readerSource: SessionReporter,

        val settings: ScanConfiguration,

        val scannerFactory: ScanController,

        val readerStore: ReaderSession,

        var autoRestart: Boolean = false
    )

    companion object Holder {

        private val logTag = StringDecoder.decodeString("", 'h', '\u00be', '\u0002')
    }

    private val log: Logger = LoggerFactory.getLogger(BleOpeningController::class.java)!!
}

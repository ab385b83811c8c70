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

    val executor: TaskExecutor,

    val connectionFactory: ConnectionStateListener,

    val readerRegistry: BleScannerFactory,

    val scannerFactory: BleOpeningFactory,

    private val sessionManager: EngineFactory,

    private val sessionCallbacks: ConfigSource,

    private var sessionReport: BluetoothModeController.StateHolder

) : BleScanner, ReaderConnectionListener, ScanCallbacks, ConnectionStateListener, ScanListener, ScannedDeviceListener,
    FrameWriter {

    private var currentAction: OpeningTriggerAction? = null

    lateinit var sessionContext: SessionContext

    private var restartPending = false

    private var timeoutMillis: Long = 0

    private lateinit var pendingAction: BleSessionReport

    private var pendingCallback: (() -> Unit)? = null

    private var lastRestartTimeMs: Long = 0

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

        sessionContext.scannerFactory.onConnecting()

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

        sessionContext.scannerFactory.onDisconnecting()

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
    fun isReaderConnected(reader: Reader): Boolean {

        val device = sessionContext.readerStore.device

        return if (device as? Reader == null) false else sessionContext.readerStore.isActive()
    }

    /**
     * True once scanning has set the session context up and no reader session is running.
     */
    fun isAvailable(): Boolean = this::sessionContext.isInitialized && !sessionContext.readerStore.isActive()

    fun isSessionActive(): Boolean = !isAvailable()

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

    fun onScanStopped() {

        val session = sessionContext

        session.scanConfig.stop()

        session.mediator.stop()

        EventBus.getInstance(session.context)
            .post(ScanStateEvent.scanningStopped())
    }

    fun onScanFailed(errorCode: Int) {}

    fun onScanIdle() {}

    override fun onDeviceFound(device: ScannedDevice?, code: Int): Boolean {

        pendingAction.onConnect(code)

        return true
    }

    override fun writeSegment(bytes: ByteArray) {

        pendingAction.fragmentReceived(bytes)
    }

    override fun writeHeader(bytes: ByteArray) {

        pendingAction.sendingFragment(bytes)
    }

    override fun writeCount(segmentNumber: Int) {}

    override fun finish() {}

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

        if (!this::sessionContext.isInitialized) {
            executor.schedule(ScanStarter(this, context, configuration))
            return
        }

        executor.schedule(Runnable {
            sessionContext = sessionContext.copy(context = context, settings = configuration)
            onScanStarted()
        })
    }

    override fun stopScanning() {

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
            getSessionScanner().extendOwner(this)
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
                    (readerConnectionController as BleReaderController).networkReaderController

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
    internal fun connectToReader(triggerAction: OpeningTriggerAction) {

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

                sessionContext.scannerFactory.stopIfScanning()
            }

            pendingAction = BleSessionReport(triggerAction)

            val scanInitiator: SessionListener = sessionManager.createSession(
                getScanConfiguration().getReaderConnectionParams() as ConnectionConfig,
                this, executor, sessionCallbacks
            )

            // Opens the connection
            val connectionWasOpened = sessionContext.readerStore.connect(
                reader as ScannedDevice, scanInitiator
            )

            if (connectionWasOpened) {

                currentAction = triggerAction

                sessionContext.readerSource.prepare()

                onReaderConnectionOpened(
                    reader,
                    triggerAction.openingType()
                )

                return
            }

            scheduleRetry()
        }

        getSessionScanner().extendOwner(this)
    }

    fun scheduleRetry() {

        executor.schedule(Runnable {
            if (sessionContext.settings.connectingToReaderStopsScanning()) {
                onScanStarted()
            }
        })
    }

    override fun onStateChanged(state: SessionState) {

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
    override fun onDeviceUpdated(device: ScannedDevice?, bleSessionState: SessionState) {

        val address = DeviceAddressUtil.addressOf(device as Device?)

        StringBuilder(StringDecoder.decodeChars("", 's', '\u0001'))
            .append(address)
            .append(StringDecoder.decodeString("", '\u00fe', '\u0097', '\u0001'))
            .append(bleSessionState.name)

        pendingAction.onDisconnect(bleSessionState)

        scheduleScan()
    }

    override fun onDeviceLost(device: ScannedDevice?, state: SessionState) {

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

        sessionContext.readerSource.complete(pendingAction, timeoutMillis)

        sessionContext.mediator.sessionFinished(
            noAddress,
            OpeningStatus.BLUETOOTH_COMMUNICATION_FAILED,
            currentAction?.openingType()
        )

        scheduleScan()
    }

    override fun writeTrailer(bytes: ByteArray) {

        val eot = OpeningResponse(bytes)

        pendingAction.onEotReceived(eot)

        sessionContext.readerStore.disconnect()

        sessionContext.readerSource.complete(pendingAction, timeoutMillis)

        sessionContext.mediator.sessionFinished(
            currentAction?.getReaderAddress(),
            pendingAction.getOpeningStatus(),
            currentAction?.openingType()
        )

        if (eot.getStatus() == OpeningStatus.SUCCESS) {

            onReaderConnectionClosed(
                currentAction?.reader(),
                OpeningResult(eot.getStatus(), eot.getPayload(), currentAction?.openingType())
            )

            return
        }

        onReaderConnectionFailed(currentAction?.reader(), currentAction?.openingType(), eot.getStatus())
    }

    override fun writeEnvelope(timeout: Envelope, durationMillis: Long) {

        pendingAction.onClose(OpeningStatus.TIMED_OUT)

        sessionContext.readerStore.disconnect()

        sessionContext.readerStore.close()

        onReaderConnectionFailed(
            currentAction?.reader(),
            currentAction?.openingType(), OpeningStatus.TIMED_OUT
        )

        scheduleScan()
    }

    override fun onScanReceived(advertisement: PooledPacket) {

        if (sessionContext.autoRestart) {
            return
        }

        val session = sessionContext

        val isActive = session.readerStore.isActive()

        val reader = session.scanConfig.onScanResult(advertisement)

        if (isActive) {
            return
        }

        val decision = session.mediator.onScanReceivedInternal(session.context, reader)

        val outcome = decision.getOutcome()

        val action = decision.getAction()

        if (outcome in arrayOf(TriggerOutcome.OPEN_NETWORK, TriggerOutcome.OPEN_NETWORK_AND_CLOSE)) {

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

        getSessionScanner().extendOwner(this)

        if (restartPending) {

            restartScanning()

            return
        }

        scheduleRetry()
    }

    fun createScanner(
        configuration: ScanConfiguration,
        scheduler: TaskExecutor,
        creator: SignalFilterCreator
    ): ReaderFactory {

        return ReaderFactory(configuration as ScanConfig, scheduler, this, this, creator)
    }

    fun isScanning(): Boolean = sessionContext.scannerFactory.isRunning()

    fun getMobileKeysService(): MobileKeysImpl {

        return getMobileKeys() as MobileKeysImpl
    }

    fun getMobileKeys(): MobileKeys {

        return MobileKeysApi.getInstance().getMobileKeys()
    }

    override fun getReaderConnectionListener(): BleOpeningController = this

    data class SessionContext(

        val sessionHandler: DeviceClassifier,

        val context: Context,

        @get:JvmName("getCallbacks") val scanConfig: ReaderFactory,

        val mediator: OpeningTriggerMediator,

        val readerSource: OpeningHook,

        val settings: ScanConfiguration,

        @get:JvmName("getScanner") val scannerFactory: AbstractBleScanner,

        @get:JvmName("getBleConnection") val readerStore: BleSession,

        @set:JvmName("setClosed") var autoRestart: Boolean = false
    ) {
        fun getBleHandle(): BleSession = readerStore

        fun getTimer(): RescheduledTask<Void?> = scanConfig.cleanupScheduler

        fun getStateMachine(): OpeningTriggerMediator = mediator
    }

    companion object Holder {

        private val logTag = StringDecoder.decodeString("", 'h', '\u00be', '\u0002')

        @JvmStatic fun getSessionScannerOf(c: BleOpeningController): ExpiringLease = c.getSessionScanner()

        @JvmStatic fun stopSession(c: BleOpeningController) = c.sessionContext.readerStore.disconnect()

        @JvmStatic fun setRestartPending(c: BleOpeningController, pending: Boolean) { c.restartPending = pending }

        @JvmStatic fun clearScanRestartPending(c: BleOpeningController) = setRestartPending(c, false)

        @JvmStatic fun setPendingAction(c: BleOpeningController, action: (() -> Unit)?) { c.pendingCallback = action }

        @JvmStatic fun getPendingAction(c: BleOpeningController): (() -> Unit)? = c.pendingCallback

        @JvmStatic fun getSessionCallbacks(c: BleOpeningController): BleSession = c.sessionContext.readerStore

        @JvmStatic fun setLastRestartTimeMs(c: BleOpeningController, time: Long) { c.lastRestartTimeMs = time }
    }

    private val log: Logger = LoggerFactory.getLogger(BleOpeningController::class.java)!!
}

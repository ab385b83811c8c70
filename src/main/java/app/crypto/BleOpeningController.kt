/*
 * Coordinates BLE scanning and reader openings: it takes scan results, device lifecycle and
 * session callbacks, turns them into events posted on the EventBus for the session's Android
 * context, and starts BLE or network openings. Advertisements enter onScanReceived, which updates
 * the reader list, asks the trigger mediator for a decision and then calls connectToReader or
 * openNetwork. A BLE connection first acquires the session lease from the MobileKeysImpl instance,
 * and the end-of-session callbacks pass it back through scheduleScan. sessionContext is lateinit
 * and nearly every member reads it, so it has to be set first; most entry points run their work as
 * Runnables on the executor.
 */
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

    val connectionListener: ConnectionStateListener,

    val scannerFactory: BleScannerFactory,

    val openingFactory: BleOpeningFactory,

    private val engineFactory: EngineFactory,

    private val configSource: ConfigSource,

    private var stateHolder: BluetoothModeController.StateHolder

) : BleScanner, ReaderConnectionListener, ScanCallbacks, ConnectionStateListener, ScanListener, ScannedDeviceListener,
    FrameWriter {

    /**
     * Trigger action of the last connection that actually opened; the EOT, timeout and loss
     * callbacks take the reader and opening type from it, and it stays null until a first
     * connection opens, so they use safe calls.
     */
    private var currentAction: OpeningTriggerAction? = null

    /**
     * Holds the reader list, mediator, scanner, BLE session and scan configuration; startScanning
     * swaps in a whole copy, and reading it before it is set throws
     * UninitializedPropertyAccessException.
     */
    lateinit var sessionContext: SessionContext

    /**
     * Set when restartScanning could not acquire the lease; scheduleScan checks it when a session
     * ends and runs the restart instead of a plain retry, and stopScanning clears it.
     */
    private var restartPending = false

    /**
     * Only open() sets this, at the moment its task runs, so a connection started from
     * onScanReceived reports the previous value to openingHook.complete.
     */
    private var openStartMillis: Long = 0

    /**
     * Created anew for each attempt in connectToReader; callbacks that reach it before any attempt
     * throw because it is lateinit.
     */
    private lateinit var sessionReport: BleSessionReport

    /**
     * Survives a deferred restart: restartScanning keeps the earlier callback when called without
     * one, invokes it once after the restart, then clears it.
     */
    private var pendingCallback: (() -> Unit)? = null

    /**
     * Written in the shown code only through the companion's setLastRestartTimeMs.
     */
    private var lastRestartTimeMs: Long = 0

    override fun listReaders(): List<Reader> = sessionContext.readers.getSortedDevices()

    override fun onDeviceAdded(device: ScannedDevice) {
        // The cast requires every ScannedDevice given to these callbacks to be a Reader, otherwise
        // a ClassCastException is thrown.
        dispatchEvent(ReaderVisibilityEvent.readerAppeared(device as Reader))
    }

    override fun onDeviceRefreshed(device: ScannedDevice) {

        dispatchEvent(ReaderVisibilityEvent.readerUpdated(device as Reader))
    }

    /**
     * Looks the bus up per call from sessionContext.context, so after startScanning swaps the
     * context, events go to the new context's bus.
     */
    private fun dispatchEvent(event: Any) {

        EventBus.getInstance(sessionContext.context).post(event)
    }

    override fun onDeviceExpired(device: ScannedDevice) {

        dispatchEvent(ReaderVisibilityEvent.readerDisappeared(device as Reader))
    }

    /**
     * The mediator learns readers are in range and the scanner is told before the outer listener
     * hears of it.
     */
    override fun onConnecting() {

        sessionContext.mediator.readersInRange()

        sessionContext.scanner.onConnecting()

        connectionListener.onConnecting()
    }

    fun hasEnhancedTapReader(): Boolean {

        // An empty reader list gives false.
        return sessionContext.readers.getSortedDevices().any { reader -> reader.isEnhancedTapSupported() }
    }

    override fun onConnected() {

        connectionListener.onConnected()
    }

    override fun onDisconnecting() {

        connectionListener.onDisconnecting()
    }

    override fun onDisconnected() {

        // Mirrors onConnecting: mediator, then scanner, then the outer listener.
        sessionContext.mediator.noReadersInRange()

        sessionContext.scanner.onDisconnecting()

        connectionListener.onDisconnected()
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

        val device = sessionContext.bleConnection.device

        // False when the session's device is null or not a Reader; otherwise the session's
        // isActive decides.
        return if (device as? Reader == null) false else sessionContext.bleConnection.isActive()
    }

    /**
     * True once scanning has set the session context up and no reader session is running.
     */
    fun isAvailable(): Boolean = this::sessionContext.isInitialized && !sessionContext.bleConnection.isActive()

    /**
     * Also true while sessionContext is unset, because isAvailable then returns false.
     */
    fun isSessionActive(): Boolean = !isAvailable()

    private fun isReaderAvailable(reader: Reader): Boolean {

        return !isReaderConnected(reader)
    }

    /**
     * Runs on the calling thread: the reader list and mediator start before scanningStarted is
     * posted.
     */
    override fun onScanStarted() {

        val session = sessionContext

        session.readers.start()

        session.mediator.start()

        EventBus.getInstance(session.context)
            .post(ScanStateEvent.scanningStarted())
    }

    /**
     * Reverse of onScanStarted: tracking and mediator stop, then scanningStopped is posted.
     */
    fun onScanStopped() {

        val session = sessionContext

        session.readers.stop()

        session.mediator.stop()

        EventBus.getInstance(session.context)
            .post(ScanStateEvent.scanningStopped())
    }

    fun onScanFailed(errorCode: Int) {}

    fun onScanIdle() {}

    /**
     * Records the retries left in the current session report and always accepts the device.
     */
    override fun onDeviceFound(device: ScannedDevice?, retriesLeft: Int): Boolean {

        sessionReport.onConnect(retriesLeft)

        return true
    }

    override fun onFragmentReceived(fragment: ByteArray) {

        sessionReport.fragmentReceived(fragment)
    }

    override fun onFragmentSent(fragment: ByteArray) {

        sessionReport.sendingFragment(fragment)
    }

    override fun writeCount(segmentNumber: Int) {}

    override fun finish() {}

    /**
     * Availability is checked on the caller's thread; a busy reader is dropped with no event, and
     * the open itself runs later on the executor.
     */
    override fun open(reader: Reader, openingType: OpeningType) {

        if (isReaderAvailable(reader)) {

            executor.schedule(Runnable {
                openStartMillis = System.currentTimeMillis()
                connectToReader(OpeningTriggerAction(reader, openingType))
            })
        }
    }

    /**
     * On success an opened event is posted; on failure a TIMED_OUT failure is posted only when
     * closeConnection is true, otherwise nothing is reported.
     */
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

        // With no session context yet, setup is handed to ScanStarter instead of copying a context
        // that doesn't exist.
        if (!this::sessionContext.isInitialized) {
            executor.schedule(ScanStarter(this, context, configuration))
            return
        }

        executor.schedule(Runnable {
            // copy keeps readers, mediator, scanner and connection and replaces only the context
            // and configuration.
            sessionContext = sessionContext.copy(context = context, scanConfiguration = configuration)
            onScanStarted()
        })
    }

    override fun stopScanning() {

        // Clearing the flag and callback here keeps a session ending later from restarting a scan
        // that was stopped on purpose.
        executor.schedule(Runnable {
            restartPending = false
            pendingCallback = null
            onScanStopped()
        })
    }

    fun restartScanning(onRestarted: (() -> Unit)? = null) {

        executor.schedule(Runnable {
            pendingCallback = onRestarted ?: pendingCallback
            // A running session holds the lease, so the restart is deferred and scheduleScan runs
            // it when that session ends.
            if (!getSessionLease().acquire(this)) {
                // A session is running; the restart happens once it has finished
                restartPending = true
                return@Runnable
            }
            // The lease goes through extendOwner, as on the session-end path, before scanning is
            // cycled.
            getSessionLease().extendOwner(this)
            restartPending = false
            // Stop before start so the reader list and mediator are reset rather than started
            // twice.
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

        // Returns false when the reader has no network support or no network is available; a true
        // result comes only from the synchronous network open.
        if (reader.isNetworkSupported()) {

            if (NetworkTriggerHelper.isNetworkAvailable(sessionContext.context)) {

                val readerConnectionController = MobileKeysApi
                    .getInstance()
                    .getReaderConnectionController()

                // Assumes the SDK's reader connection controller is a BleReaderController; any
                // other type throws ClassCastException.
                val networkReaderController =
                    (readerConnectionController as BleReaderController).networkReaderController

                // The URI is the resource scheme, then a decoded separator, then the reader's
                // network address.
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

    private fun getSessionLease(): ExpiringLease {

        val mobileKeys = getMobileKeys()

        // Assumes the MobileKeys instance is MobileKeysImpl; another implementation throws
        // ClassCastException.
        return (mobileKeys as MobileKeysImpl).sessionLease()
    }

    override fun getScanConfiguration(): ScanConfiguration = sessionContext.scanConfiguration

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

        // Lease not acquired means another session is running: a BUSY failure is posted and the
        // method returns without touching the lease.
        if (!getSessionLease().acquire(this)) {

            onReaderConnectionFailed(
                triggerAction.reader(),
                triggerAction.openingType(),
                OpeningStatus.BUSY
            )

            return
        }

        val reader = triggerAction.reader()

        // If the reader is already connected, nothing is opened and control falls through to
        // extendOwner.
        if (isReaderAvailable(
                triggerAction.reader()
            )
        ) {

            // Depending on configuration, scanning stops while connecting; scheduleRetry checks
            // the same flag to start it again.
            if (sessionContext.scanConfiguration.connectingToReaderStopsScanning()) {

                sessionContext.scanner.stopIfScanning()
            }

            sessionReport = BleSessionReport(triggerAction)

            // The connection parameters must be a ConnectionConfig; this controller, the executor
            // and configSource are passed to the session it creates.
            val sessionListener: SessionListener = engineFactory.createSession(
                getScanConfiguration().getReaderConnectionParams() as ConnectionConfig,
                this, executor, configSource
            )

            // Opens the connection
            val connectionWasOpened = sessionContext.bleConnection.connect(
                reader as ScannedDevice, sessionListener
            )

            if (connectionWasOpened) {

                // Set only after the connection opened, so a failed attempt leaves the previous
                // action in place.
                currentAction = triggerAction

                // The opening hook is prepared before the opened event goes out, so listeners see
                // it ready.
                sessionContext.openingHook.prepare()

                onReaderConnectionOpened(
                    reader,
                    triggerAction.openingType()
                )

                // This return skips extendOwner, so the lease stays held; onDeviceUpdated,
                // onDeviceLost and onTimedOut reach it later through scheduleScan.
                return
            }

            // A failed connect restarts scanning if it was stopped above, then falls through to
            // extendOwner.
            scheduleRetry()
        }

        getSessionLease().extendOwner(this)
    }

    /**
     * Runs on the executor and restarts scanning only when connecting stops scanning; otherwise
     * scanning never stopped and nothing is needed.
     */
    fun scheduleRetry() {

        executor.schedule(Runnable {
            if (sessionContext.scanConfiguration.connectingToReaderStopsScanning()) {
                onScanStarted()
            }
        })
    }

    override fun onStateChanged(state: SessionState) {

        // CLOSED only closes the report; every other state is logged.
        if (state == SessionState.CLOSED) {

            sessionReport.onClose()

            return
        }

        // The name is capitalised and lowercased: "CONNECTING" becomes "C" + "onnecting" =
        // "Connecting", then a decoded substring in it is replaced.
        sessionReport.logEvent(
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

        // The report records the final state before scheduleScan returns the lease and resumes
        // scanning.
        sessionReport.onDisconnect(bleSessionState)

        scheduleScan()
    }

    override fun onDeviceLost(device: ScannedDevice?, state: SessionState) {

        val address = DeviceAddressUtil.addressOf(device as Device?)

        StringBuilder(StringDecoder.decodeString("", 'X', '\u009e', '\u0001'))
            .append(address)
            .append(StringDecoder.decodeString("", '\u00c3', 'z', '\u0003'))
            .append(state.name)

        // A lost device must be a Reader for the failure event.
        val reader = device as Reader

        // Order: failure event, report disconnect and close, hook completion with the start time,
        // mediator notified, then scheduleScan.
        onReaderConnectionFailed(
            reader, currentAction?.openingType(),
            OpeningStatus.BLUETOOTH_COMMUNICATION_FAILED
        )

        sessionReport.onDisconnect(state)

        sessionReport.onClose(OpeningStatus.BLUETOOTH_COMMUNICATION_FAILED)

        sessionContext.openingHook.complete(sessionReport, openStartMillis)

        sessionContext.mediator.sessionFinished(
            address,
            OpeningStatus.BLUETOOTH_COMMUNICATION_FAILED,
            currentAction?.openingType()
        )

        scheduleScan()
    }

    override fun onEotReceived(payload: ByteArray) {

        val eot = OpeningResponse(payload)

        sessionReport.onEotReceived(eot)

        // The connection is closed before the hook and mediator are told, and the mediator gets
        // the report's status rather than the EOT's.
        sessionContext.bleConnection.disconnect()

        sessionContext.openingHook.complete(sessionReport, openStartMillis)

        sessionContext.mediator.sessionFinished(
            currentAction?.getReaderAddress(),
            sessionReport.getOpeningStatus(),
            currentAction?.openingType()
        )

        // Only SUCCESS yields a closed event carrying the EOT payload; any other status becomes a
        // failure event with that status.
        if (eot.getStatus() == OpeningStatus.SUCCESS) {

            onReaderConnectionClosed(
                currentAction?.reader(),
                OpeningResult(eot.getStatus(), eot.getPayload(), currentAction?.openingType())
            )

            return
        }

        onReaderConnectionFailed(currentAction?.reader(), currentAction?.openingType(), eot.getStatus())
    }

    override fun onTimedOut(envelope: Envelope, elapsedMillis: Long) {

        sessionReport.onClose(OpeningStatus.TIMED_OUT)

        // Disconnect and close happen before the TIMED_OUT failure is posted, then scheduleScan
        // resumes scanning.
        sessionContext.bleConnection.disconnect()

        sessionContext.bleConnection.close()

        onReaderConnectionFailed(
            currentAction?.reader(),
            currentAction?.openingType(), OpeningStatus.TIMED_OUT
        )

        scheduleScan()
    }

    override fun onScanReceived(advertisement: PooledPacket) {

        // Advertisements are ignored once the context is marked closed.
        if (sessionContext.isClosed) {
            return
        }

        val session = sessionContext

        val isActive = session.bleConnection.isActive()

        // The reader list is updated even during an active session so it stays current, but no
        // trigger decision is made then.
        val reader = session.readers.onScanResult(advertisement)

        if (isActive) {
            return
        }

        val decision = session.mediator.onScanReceivedInternal(session.context, reader)

        val outcome = decision.getOutcome()

        val action = decision.getAction()

        // Both network outcomes open over the network; only OPEN_NETWORK_AND_CLOSE posts TIMED_OUT
        // on failure.
        if (outcome in arrayOf(TriggerOutcome.OPEN_NETWORK, TriggerOutcome.OPEN_NETWORK_AND_CLOSE)) {

            openNetwork(reader, action.openingType(), outcome == TriggerOutcome.OPEN_NETWORK_AND_CLOSE)

            return
        }

        if (outcome == TriggerOutcome.OPEN_BLE) {

            if (!isReaderConnected(reader)) {

                // Called directly on this thread, unlike open(), which goes through the executor.
                connectToReader(action)

                return
            }

            // The reader is already connected, so the mediator finishes this trigger as BUSY.
            session.mediator.sessionFinished(action.getReaderAddress(), OpeningStatus.BUSY, action.openingType())
        }
    }

    /**
     * Releases the session lock and restarts or resumes scanning.
     */
    private fun scheduleScan() {

        // The lease goes through extendOwner first, then either the deferred restart or the usual
        // retry runs.
        getSessionLease().extendOwner(this)

        if (restartPending) {

            restartScanning()

            return
        }

        scheduleRetry()
    }

    fun createReaderFactory(
        configuration: ScanConfiguration,
        scheduler: TaskExecutor,
        creator: SignalFilterCreator
    ): ReaderFactory {

        // This controller is passed as both listener arguments; the configuration must be a
        // ScanConfig.
        return ReaderFactory(configuration as ScanConfig, scheduler, this, this, creator)
    }

    fun isScanning(): Boolean = sessionContext.scanner.isRunning()

    fun getMobileKeysService(): MobileKeysImpl {

        return getMobileKeys() as MobileKeysImpl
    }

    fun getMobileKeys(): MobileKeys {

        return MobileKeysApi.getInstance().getMobileKeys()
    }

    override fun getReaderConnectionListener(): BleOpeningController = this

    /**
     * A data class so startScanning can copy it; isClosed is the one mutable field and gates
     * onScanReceived.
     */
    data class SessionContext(

        val deviceClassifier: DeviceClassifier,

        val context: Context,

        val readers: ReaderFactory,

        val mediator: OpeningTriggerMediator,

        val openingHook: OpeningHook,

        val scanConfiguration: ScanConfiguration,

        val scanner: AbstractBleScanner,

        val bleConnection: BleSession,

        var isClosed: Boolean = false
    ) {
        fun getBleHandle(): BleSession = bleConnection

        /**
         * Exposes the reader factory's cleanup scheduler.
         */
        fun getTimer(): RescheduledTask<Void?> = readers.cleanupScheduler

        fun getStateMachine(): OpeningTriggerMediator = mediator
    }

    /**
     * Static accessors that let Java callers read and set the controller's private state.
     */
    companion object Holder {

        private val logTag = StringDecoder.decodeString("", 'h', '\u00be', '\u0002')

        @JvmStatic fun getSessionLeaseOf(c: BleOpeningController): ExpiringLease = c.getSessionLease()

        /**
         * Disconnects the session's BLE connection directly.
         */
        @JvmStatic fun stopSession(c: BleOpeningController) = c.sessionContext.bleConnection.disconnect()

        @JvmStatic fun setRestartPending(c: BleOpeningController, pending: Boolean) { c.restartPending = pending }

        /**
         * Shorthand for setRestartPending with false.
         */
        @JvmStatic fun clearScanRestartPending(c: BleOpeningController) = setRestartPending(c, false)

        /**
         * Replaces the pending restart callback outright, unlike restartScanning, which keeps the
         * old one when given null.
         */
        @JvmStatic fun setPendingAction(c: BleOpeningController, action: (() -> Unit)?) { c.pendingCallback = action }

        @JvmStatic fun getPendingAction(c: BleOpeningController): (() -> Unit)? = c.pendingCallback

        @JvmStatic fun getBleConnectionOf(c: BleOpeningController): BleSession = c.sessionContext.bleConnection

        @JvmStatic fun setLastRestartTimeMs(c: BleOpeningController, time: Long) { c.lastRestartTimeMs = time }
    }

    private val log: Logger = LoggerFactory.getLogger(BleOpeningController::class.java)!!
}

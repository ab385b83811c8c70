/*
 * Provides a base foreground service that sets up BLE scanning through the Mobile Keys SDK. Each
 * start first applies any notification or stop request carried by the intent. It then stops itself
 * if BLE permission, SDK initialization or BLE support is missing. Only the first successful start
 * creates a named LooperThread and builds a BluetoothModeController via createSession. That start
 * is tracked by a companion AtomicBoolean that stopScanning and onDestroy also reset. Subclasses
 * can override the open getters and createSession to supply other configuration or SDK objects.
 */
package app.crypto

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.assaabloy.mobilekeys.api.MobileKeys
import com.assaabloy.mobilekeys.api.MobileKeysApi
import com.assaabloy.mobilekeys.api.ReaderConnectionController
import com.assaabloy.mobilekeys.api.ble.BleScanService
import com.assaabloy.mobilekeys.api.ble.BleSupportHelper
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import com.assaabloy.mobilekeys.api.util.AndroidComponentUtil
import java.util.concurrent.atomic.AtomicBoolean
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Base foreground service that runs BLE scanning through the Mobile Keys SDK.
 *
 * On the first start it creates a [BluetoothModeController] on its own [LooperThread];
 * the controller is disconnected when the service is destroyed.
 */
abstract class ScanService : Service() {

    private var foregroundNotification: Notification? = null

    private var modeController: BluetoothModeController? = null
    internal var looperThread: LooperThread? = null

    companion object {

        @JvmField
        var NOTIFICATION_EXTRA: String = StringDecoder.decode("", 'o', '\u0005')

        @JvmField
        var STOP_EXTRA: String = StringDecoder.decode("", 'X', '\u0003')

        /**
         * The flag lives in the companion object, so every instance and the static stopScanning
         * share it.
         */
        private val runningFlag = AtomicBoolean(false)
        private val logger: Logger = LoggerFactory.getLogger(javaClass)

        /**
         * Both startForeground calls use this same id, so a later notification replaces the
         * earlier one.
         */
        private var notificationId = 432

        init {
            // the extra keys get their final values once the rest is set up
            NOTIFICATION_EXTRA = StringDecoder.decode("", 'k', ':', '\u0000')
            STOP_EXTRA = StringDecoder.decode("", '\u007f', '\u0005')
        }

        /**
         * Utility to stop scanning on the specified context
         */
        fun stopScanning(context: Context) {
            // Only a caller that sees true and flips it to false stops the component. Repeated
            // calls, or calls made while not running, do nothing.
            val serviceRunning = runningFlag.compareAndSet(true, false)
            if (serviceRunning) {
                context.stopService(Intent(context, BleScanService::class.java))
                AndroidComponentUtil.toggleComponent(context, BleScanService::class.java, false)
            }
        }
    }

    open fun getScanConfiguration(): ScanConfiguration {
        return getReaderConnectionController().scanConfiguration
    }

    open fun getReaderConnectionController(): ReaderConnectionController {
        return MobileKeysApi.getInstance().readerConnectionController
    }

    open fun getMobileKeys(): MobileKeys {
        return MobileKeysApi.getInstance().mobileKeys
    }

    open fun createSession(config: ScanConfiguration, thread: LooperThread): BluetoothModeController {
        return BluetoothModeController(applicationContext, config, thread, getMobileKeys())
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Clearing the flag lets the next onStartCommand create a new thread and controller.
        runningFlag.set(false)
        modeController?.restartMode(function = ConnectActionTask(this))
    }


    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        if (intent != null) {
            // A notification extra wins over the stop extra, so an intent carrying both starts the
            // foreground.
            val extra = intent.getParcelableExtra<Notification>(NOTIFICATION_EXTRA)
            if (extra != null) {
                foregroundNotification = extra
                startForeground(notificationId, extra)
            } else if (intent.hasExtra(STOP_EXTRA)) {
                stopForeground(true)
                foregroundNotification = null
            } else {
                // An intent with neither extra posts the stored notification again, if one exists.
                foregroundNotification?.let { startForeground(notificationId, it) }
            }
        }
        if (!BleSupportHelper.hasBlePermission(this) || !MobileKeysApi.getInstance().isInitialized || !BleSupportHelper.supportsBle(this)) {
            // The running flag is not touched on this path, so a later start that passes the
            // checks still performs the setup.
            stopSelf()
            return START_STICKY
        }
        // Only the call that changes the flag from false to true builds the controller; repeated
        // or concurrent starts skip this block.
        val firstStart = runningFlag.compareAndSet(false, true)
        if (firstStart) {
            val thread = LooperThread.startNamed(StringDecoder.decode("", '\u0004', '\u0000')) as LooperThread
            looperThread = thread
            val config = getScanConfiguration()
            val controller = createSession(config, thread)
            // Both calls run before the field is assigned, so modeController is set only after
            // they return.
            controller.resetModes()
            controller.refreshCentral()
            this.modeController = controller
        }
        return START_STICKY
    }

}

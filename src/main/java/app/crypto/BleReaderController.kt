/*
 * Connects to lock readers over BLE by delegating to library services: reader listing and opening
 * go through the scan configuration's root opening trigger, and network openings go through the
 * network reader controller. HCE and NFC network openings are switched on or off by toggling
 * components, and scanning is run by BleScanService. Background scanning starts only while the
 * app's process is in the foreground, retrying on the main looper. startScanning and stopScanning
 * both clear pending retries first, so an earlier retry chain cannot start scanning later.
 */
package app.crypto

import android.app.ActivityManager
import android.app.Notification
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.Process

import com.assaabloy.mobilekeys.api.ReaderConnectionController
import com.assaabloy.mobilekeys.api.ble.BleScanService
import com.assaabloy.mobilekeys.api.ble.OpeningType
import com.assaabloy.mobilekeys.api.ble.Reader
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration
import com.assaabloy.mobilekeys.api.ble.ServiceNotInForegroundException
import com.assaabloy.mobilekeys.api.hce.HceService
import com.assaabloy.mobilekeys.api.hce.NfcParameters
import com.assaabloy.mobilekeys.api.network.NetworkParameters
import com.assaabloy.mobilekeys.api.network.NetworkReaderController
import com.assaabloy.mobilekeys.api.network.NfcTagNetworkReaderActivity
import com.assaabloy.mobilekeys.api.util.AndroidComponentUtil

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * [ReaderConnectionController] implementation based on BLE.
 */
internal class BleReaderController internal constructor(
    context: Context,
    override val scanConfiguration: ScanConfiguration,
    override val nfcParameters: NfcParameters,
    val networkReaderController: NetworkReaderController
) : ReaderConnectionController {

    private val appContext: Context = context.applicationContext
    /**
     * Created on first use and bound to the main looper, so every retry runs on the main thread;
     * startScanning, stopScanning and the retries all share it.
     */
    private val handler: Handler by lazy { Handler(Looper.getMainLooper()) }

    /**
     * Checks if the app is in foreground.
     *
     * @return true if the app is in foreground, false otherwise.
     */
    private val isAppInForeground: Boolean
        get() {
            val applicationContext = appContext.applicationContext
            val activityManager: ActivityManager = applicationContext.systemService<ActivityManager>()
            // The current process is matched by pid; a null process list or no match gives false.
            return activityManager.runningAppProcesses?.find {
                it.pid == Process.myPid()
            }?.let {
                // Lower importance values mean more important, so this is true for foreground
                // processes and anything ranked above them.
                it.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
            } ?: false
        }

    override fun countReaders(): Int {
        // Reads the same list as listReaders, so the count matches it at the time of the call.
        return scanConfiguration.rootOpeningTrigger.listReaders().size
    }

    override fun disableHce() {
        // HCE is switched by enabling or disabling the HceService component; on older platforms
        // this does nothing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AndroidComponentUtil.toggleComponent(appContext, HceService::class.java, false)
        }
    }

    override fun disableNetworkOpeningsViaNfc() {
        NfcTagNetworkReaderActivity.setEnabled(false)
    }

    override fun enableHce() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            AndroidComponentUtil.toggleComponent(appContext, HceService::class.java, true)
        }
    }

    override fun enableNetworkOpeningsViaNfc() {
        NfcTagNetworkReaderActivity.setEnabled(true)
    }

    override fun getNetworkParameters(): NetworkParameters {
        return networkReaderController.networkConfiguration()
    }

    override fun isScanning(): Boolean {
        // Reports only whether the service is running, so this is false while a retry is still
        // waiting.
        return AndroidComponentUtil.isServiceRunning(appContext, BleScanService::class.java)
    }

    override fun listReaders(): List<Reader> {
        return scanConfiguration.rootOpeningTrigger.listReaders()
    }

    override fun openNetworkReader(url: String) {
        networkReaderController.openNetworkReader(Uri.parse(url))
    }

    override fun openReader(reader: Reader, type: OpeningType) {
        scanConfiguration.rootOpeningTrigger.openReader(reader, type)
    }

    override fun startForegroundScanning(notification: Notification?) {
        if (notification == null) {
            // A null notification is rejected before the service is touched.
            throw IllegalArgumentException(StringDecoder.decodeString("", '\u0087', '\u000c', '\u0001'))
        }

        BleScanService.startForegroundScanning(appContext, notification)
    }

    override fun startScanning() {
        // The check comes before pending retries are cleared, so a rejected call leaves any
        // earlier retry chain queued.
        if (!scanConfiguration.allowBackgroundScanning()) {
            throw ServiceNotInForegroundException(StringDecoder.decodeString("", '\u00d8', '\u0005', '\u0000'))
        }

        handler.removeCallbacksAndMessages(null)
        // Example with the app in the background: the first check fails and a task with 3 is
        // posted. At 200 ms it calls scanWithRetry(2), at 400 ms scanWithRetry(1), and at 600 ms
        // scanWithRetry(0). If that fourth check also fails, scanning is dropped without an error.
        scanWithRetry(3)
    }

    override fun stopScanning() {
        // Pending retries are removed first, so a queued retry cannot restart scanning after the
        // stop.
        handler.removeCallbacksAndMessages(null)
        BleScanService.stopScanning(appContext)
    }

    private fun scanWithRetry(retries: Int) {
        if (isAppInForeground) {
            BleScanService.startScanning(appContext)
        } else {
            if (retries > 0) {
                // Each attempt checks the foreground state again when it runs.
                handler.postDelayed(ScanRetryTask(this, retries), 200)
            }
        }
    }

    /**
     * Runnable task for retrying scanning with a specified number of retries.
     *
     * @property associatedController The associated [BleReaderController].
     * @property retries The number of retries remaining for scanning.
     */
    private class ScanRetryTask(
        private val associatedController: BleReaderController,
        private val retries: Int
    ) : Runnable {
        override fun run() {
            // Passes one fewer retry, so the chain ends when the count reaches zero.
            associatedController.scanWithRetry(retries - 1)
        }
    }

    private val logger: Logger = LoggerFactory.getLogger(BleReaderController::class.java)!!
}

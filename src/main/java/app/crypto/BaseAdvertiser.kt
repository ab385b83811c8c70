package app.crypto

import android.bluetooth.BluetoothManager
import android.content.Context

/**
 * Base of the peripheral role's advertisers: it reports their start, failure and stop to the listener and
 * knows whether the connectable advertising runs.
 */
abstract class BaseAdvertiser(
    protected val taskExecutor: TaskExecutor,
    protected val context: Context,
    protected val config: AdvertiserConfig,
    private val listener: AdvertiserListener
) {
    /**
     * Throws NullPointerException when the system returns no Bluetooth service.
     */
    val bluetoothManager: BluetoothManager
        get() = context.getSystemService(BluetoothManager::class.java)!!

    /** True while the connectable advertising runs. */
    var isAdvertising = false
        /**
         * Only the connectable callbacks change it; the broadcast callbacks leave it unchanged.
         */
        private set

    abstract val isBleAvailable: Boolean

    abstract fun startAdvertising(): Boolean

    abstract fun stopAdvertising(): Boolean

    /**
     * This only stops the advertising, and its result is dropped.
     */
    fun stopScanning() {
        stopAdvertising()
    }

    fun onConnectableStarted() {
        isAdvertising = true
        listener.onConnectableStarted()
    }

    /**
     * A failure also clears the flag, so a start that fails after an earlier success no longer
     * reports advertising.
     */
    fun onConnectableFailed() {
        isAdvertising = false
        listener.onConnectableFailed()
    }

    fun onConnectableStopped() {
        isAdvertising = false
        listener.onConnectableStopped()
    }

    fun onBroadcastStarted() = listener.onBroadcastStarted()

    fun onBroadcastFailed() = listener.onBroadcastFailed()

    fun onBroadcastStopped() = listener.onBroadcastStopped()
}

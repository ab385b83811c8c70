package ble

import android.bluetooth.le.BluetoothLeScanner
import android.bluetooth.le.ScanCallback
import android.bluetooth.le.ScanFilter
import android.bluetooth.le.ScanResult
import android.bluetooth.le.ScanSettings
import android.content.Context
import android.os.ParcelUuid
import app.crypto.AbstractBleScanner
import app.crypto.ConnectionStateListener
import app.crypto.PooledPacket
import app.crypto.ScanCallbacks
import app.crypto.ScanConfig
import app.crypto.ScanResultTask
import app.crypto.StringDecoder
import app.crypto.TaskExecutor
import com.assaabloy.mobilekeys.api.ble.ScanMode
import java.util.Comparator
import java.util.TreeMap
import org.slf4j.LoggerFactory

/**
 * BLE scanner.
 * @param context Context.
 * @param executor Executor.
 * @param scanStateListener Listener for receiving scan state updates.
 * @param scanConfig Scan configuration.
 */
open class BleScanner(
  context: Context,
  executor: TaskExecutor,
  scanStateListener: ScanCallbacks,
  scanConfig: ScanConfig
) : AbstractBleScanner(context, executor, scanStateListener, scanConfig), ConnectionStateListener {

  /**
   * Obtains the LE scanner.
   * @return LE scanner, otherwise null if it is not available.
   */
  private val leScanner: BluetoothLeScanner?
    get() {
      val adapter = bluetoothAdapter

      return adapter.bluetoothLeScanner
    }

  /**
   * True while a connection is in progress.
   */
  var scanEnabled = false
    private set

  /**
   * Running scan mode.
   */
  var lastScanMode = 0
    private set

  /**
   * LE scan mode for the configured scan mode.
   * @param tcnConnected
   * True while a connection is in progress.
   */
  private fun getScanMode(tcnConnected: Boolean) =
    when (scanConfig.scanMode()) {
      ScanMode.OPTIMIZE_POWER_CONSUMPTION -> {
        if (tcnConnected)
          ScanSettings.SCAN_MODE_BALANCED
        else
          ScanSettings.SCAN_MODE_LOW_POWER
      }
      ScanMode.OPTIMIZE_PERFORMANCE -> {
        ScanSettings.SCAN_MODE_LOW_LATENCY
      }
      else -> {
        throw UnsupportedOperationException(StringDecoder.decodeString("", '\u0001', '\u009a', '\u0002'))
      }
    }

  /**
   * Creates LE scan settings with specified scan mode.
   * @param scanMode Scan mode.
   */
  open fun createScanSettings(scanMode: Int): ScanSettings.Builder =
    ScanSettings.Builder()
      .setScanMode(scanMode)
      .setReportDelay(0)

  /**
   * Scan callback.
   */
  private var scanCallback: ScanCallback? = null

  /**
   * Indicates that the BLE Scanner is ready to scan
   * @return True if the current state is ready
   */
  override fun isReadyToScan(): Boolean {
    return (isBleEnabled() && !isRunning())
  }

  override fun stopBleScan() {
    cancelScan()
  }

  override fun stopScanning() {
    cancelScan()
  }

  /**
   * Starts LE scanning with the current scan mode.
   * @return True if a scan was started.
   */
  override fun startBleScan(): Boolean {
    try {
      val scanMode = getScanMode(scanEnabled)
      if(isRunning() && scanMode == lastScanMode) {
        return false
      }

      val scanner = leScanner ?: return false

      val serviceCodeUuids = scanConfig.lockServiceCodeUuids()
      val codeUuids = serviceCodeUuids.keys

      val scanSettings: ScanSettings?
      val scanFilters: List<ScanFilter>

      val builder =
        scanConfig.scanFilterBuilder() ?: ScanFilter.Builder()

      // prepare service UUID filter
      scanFilters = serviceCodeUuids.values.map { uuidPair ->
        builder
          .setServiceUuid(ParcelUuid(uuidPair.serviceUuid))
          .build()
      }

      scanSettings = scanConfig.scanSettings()

      scanCallback = ScanCallbackImpl()

      // start scanning
      scanner.startScan(
        scanFilters,
        scanSettings ?: createScanSettings(scanMode).build(),
        scanCallback
      )

      lastScanMode = scanMode
      return true
    } catch (exc: SecurityException) {
      exc.message ?: ""
    } catch (exc: Exception) {
      exc.message ?: ""
    }
    return false
  }

  @Throws(SecurityException::class)
  override fun cancelScan() {
    val callback = scanCallback
    if (callback != null) {
      val scanner = leScanner
      if (scanner != null) {
        scanner.stopScan(callback)
        scanCallback = null
      }
    }
  }

  /**
   * Called when a connection is being established.
   */
  override fun onConnecting() {
    scanEnabled = true
    resetScanner()
  }

  /**
   * Called when a connection is established.
   */
  override fun onConnected() {
  }

  /**
   * Called when a disconnecting is being established.
   */
  override fun onDisconnecting() {
  }

  /**
   * Called when a new connection was terminated.
   */
  override fun onDisconnected() {
    scanEnabled = false
    resetScanner()
  }


  /**
   * Scan callback implementation.
   */
  private inner class ScanCallbackImpl : ScanCallback() {

    /**
     * Callback when batch results are delivered
     * @param results A batch of scan results
     */
    override fun onBatchScanResults(results: MutableList<ScanResult>) {
      results.sortWith(comparator)
      results.forEach { scanRecord ->
        handler.schedule {
          try {
            // unpack data
            val bluetoothDevice = scanRecord.device
            val deviceId = bluetoothDevice.address
            val rssi = scanRecord.rssi
            val signalLevel = rssi + rssiToLevel(scanRecord.rssi)
            val scanData = scanRecord.scanRecord!!.bytes
            val timestamp = scanRecord.timestampNanos / 1000000

            val packet =
              PooledPacket.obtain(deviceId, signalLevel, scanData, timestamp)
            addCallback(packet)
            packet.recycle()
          } catch (ex: SecurityException) {
            ex.message ?: ""
          }
        }
      }
    }

    /**
     * Callback on scan result
     * @param callbackType Determines how this callback was triggered
     * @param scanResult A Bluetooth LE scan result
     */
    override fun onScanResult(callbackType: Int, scanResult: ScanResult) {
      handler.schedule(ScanResultTask(this@BleScanner, scanResult))
    }

    /**
     * Callback when scan could not be started
     * @param errorCode The failure code that caused this problem.
     */
    override fun onScanFailed(errorCode: Int) {
      resetScanner()
    }

  }

  companion object {

    /**
     * Logger.
     */
    private val log = LoggerFactory.getLogger(BleScanner::class.java)

    /**
     * RSSI-to-Level lookup.
     */
    private val rssiLevels = TreeMap<Int, Int>()

    /**
     * RSSI-to-Level lookup initialization.
     */
    init {
      /*
       * The lower end of the RSSI range will not be included, so add an
       * additional 'slot' at the end.
       */
      rssiLevels[-43] = 10
      rssiLevels[-46] = 9
      rssiLevels[-49] = 8
      rssiLevels[-52] = 7
      rssiLevels[-55] = 6
      rssiLevels[-58] = 5
      rssiLevels[-61] = 4
      rssiLevels[-64] = 3
      rssiLevels[-67] = 2
      rssiLevels[-70] = 1
      rssiLevels[Int.MIN_VALUE] = 0
    }

    /**
     * Scan result comparator.
     */
    private val comparator = Comparator<ScanResult> { lhs, rhs -> lhs.rssi - rhs.rssi }

    /**
     * Translates RSSI value to level.
     * @param rssi RSSI value.
     */
    fun rssiToLevel(rssi: Int): Int = rssiLevels.lowerEntry(rssi).value

  }

}

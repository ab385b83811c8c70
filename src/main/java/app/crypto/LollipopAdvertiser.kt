/*
 * Advertises over Bluetooth LE through the platform BluetoothLeAdvertiser. startAdvertising arms a
 * ten-minute timer and starts one connectable advertisement per configured service index; when
 * broadcast is enabled it also starts one non-connectable, beacon-style broadcast per index. Each
 * advertisement gets its own callback object, and these are kept in lists so that stopAdvertising
 * can stop exactly those advertisements. Start results arrive later through the inner callback
 * classes, which report to the base class hooks. When the timer calls back, onResult stops
 * scanning if advertising is still on.
 */
package app.crypto

import android.bluetooth.le.AdvertiseCallback
import android.bluetooth.le.AdvertiseData
import android.bluetooth.le.AdvertiseSettings
import android.bluetooth.le.BluetoothLeAdvertiser
import android.content.Context
import android.os.Build.VERSION.SDK_INT
import android.os.Build.VERSION_CODES
import android.os.ParcelUuid
import com.assaabloy.mobilekeys.api.ble.BleSupportHelper
import com.assaabloy.mobilekeys.api.ble.util.AdvertisementErrorCodeUtils
import com.assaabloy.mobilekeys.common.tools.HexUtils
import com.assaabloy.mobilekeys.common.tools.StringUtils
import java.nio.ByteBuffer
import java.util.concurrent.TimeUnit
import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * Acts as its own timer callback through Callback<Any?>, so the timer can call onResult.
 */
class LollipopAdvertiser(
    context: Context,
    taskExecutor: TaskExecutor,
    config: AdvertiserConfig,
    listener: AdvertiserListener
) : BaseAdvertiser(taskExecutor, context, config, listener),
    Callback<Any?> {
    // Taken from the adapter at each use: the adapter has none while Bluetooth is off.
    private val advertiser: BluetoothLeAdvertiser?
        get() = bluetoothManager.adapter.bluetoothLeAdvertiser

    /**
     * Created in init because its callback is this instance; it is rescheduled on each start and
     * cancelled on each stop.
     */
    private val timeoutWatcher: RescheduledTask<*>
    /**
     * Holds one callback per connectable advertisement, in service index order. Each start
     * replaces the whole list, so a stop reaches only the callbacks of the latest start.
     */
    private var connectableCallbacks: List<AdvertiseCallback> = emptyList()
    /**
     * Empty until the first broadcast start.
     */
    private var broadcastCallbacks: List<AdvertiseCallback> = emptyList()

    init {
        // Blocks direct construction below API 21, where the LE advertiser API does not exist;
        // AdvertiserFactory applies the same check before choosing this class.
        if (SDK_INT < VERSION_CODES.LOLLIPOP) {
            throw RuntimeException(StringDecoder.decodeChars("", '\u00ed', '\u0003'))
        }
        timeoutWatcher = RescheduledTask<Any>(taskExecutor, this as Callback<Any>, timeoutMillis)
    }

    private fun startConnectableAdvertising() {
        // initialize advertisers, one per advertised service
        val deviceName = config.getDeviceName()

        // The advertised name is the adapter name, so it is copied there first. A null or empty
        // name leaves the adapter unchanged, and setIncludeDeviceName below is then false.
        if (!deviceName.isNullOrEmpty()) {
            // If the device has a name, assign it to the adapter.
            bluetoothManager.adapter.setName(deviceName)
        }

        // If the advertiser is null because Bluetooth is off, the start call is skipped but the
        // callback is still kept, and neither start hook fires for that index.
        connectableCallbacks =
            config.getServiceIndices().map { i ->

                val settings =
                    AdvertiseSettings.Builder().setAdvertiseMode(config.getAdvertiseMode())
                        // Enable peer to peer connection and GATT
                        .setConnectable(true)
                        .setTxPowerLevel(config.getTxPowerLevel())
                        .build()

                // Each service index gives its own UUID derived from the configured base, so two
                // indices advertise two separate services.
                val serviceUuid =
                    AdvertisingData.buildServiceUuidWithSuffix(config.getServiceUuidBase(), i)

                // Set advertisement data
                val advertisementData =
                    AdvertiseData.Builder()
                        .setIncludeDeviceName(!(StringUtils.isEmpty(config.getDeviceName())))
                        .setIncludeTxPowerLevel(true)
                        .addServiceUuid(ParcelUuid(serviceUuid))

                // Advertisement callback for handling events
                val callback = ConnectableCallback()

                // When manufacturer data is configured, the buildScanResponse payload goes into
                // the main packet and no scan response is sent. Otherwise the main packet holds
                // only the name, TX power and UUID, and the buildAdvertisingData payload is sent
                // as the scan response.
                if (config.hasManufacturerData()) {
                    val manufacturerData: ByteArray =
                        AdvertisingData.buildScanResponse(config.getDataSet(), config.getVersion())
                    advertisementData.addManufacturerData(
                        config.getManufacturerId(),
                        manufacturerData
                    )
                    val data = advertisementData.build()

                    logger.debug("startConnectableAdvertising: " + serviceUuid.toString() + " - [0x" + HexUtils.toHex(
                        manufacturerData
                    ) + "]")
                    advertiser?.startAdvertising(settings, data, callback)
                } else {
                    // hasManufacturerData() is always false on this branch, so that argument is
                    // passed as false.
                    val manufacturerData: ByteArray =
                        AdvertisingData.buildAdvertisingData(
                            config.getDataSet(),
                            config.getVersion(),
                            config.getFlags(),
                            config.getPowerOffset(),
                            config.getSeedOffset(),
                            config.isDeviceNameIncluded(),
                            config.isTxPowerIncluded(),
                            config.hasManufacturerData(),
                            config.isServiceDataIncluded(),
                            config.getServiceDataId(),
                            config.getManufacturerDataLength()
                        )
                    logger.debug("startConnectableAdvertising: " + serviceUuid.toString() + " - [0x" + HexUtils.toHex(
                        manufacturerData
                    ) + "]")
                    val manufacturerDataObj =
                        AdvertiseData.Builder()
                            .addManufacturerData(
                                config.getManufacturerId(),
                                manufacturerData
                            )
                            .build()
                    // In this four-argument overload the third argument is the scan response,
                    // which the advertiser sends only to scanners that request it.
                    advertiser?.startAdvertising(settings, (advertisementData.build()), manufacturerDataObj, callback)
                }
                callback
            }
    }

    /**
     * Stops every stored connectable advertisement, then calls onConnectableStopped even when the
     * advertiser is null or the list is empty.
     */
    private fun stopConnectableAdvertising() {
        connectableCallbacks.forEach {
            logger.debug("stopConnectableAdvertising: " + it)
            advertiser?.stopAdvertising(it)
        }
        onConnectableStopped()
    }

    /**
     * Runs on every stop, even when broadcast is disabled; if no callbacks are stored, only
     * onBroadcastStopped runs.
     */
    private fun stopBroadcastAdvertising() {
        broadcastCallbacks.forEach {
            logger.debug("stopBroadcastAdvertising: " + it)
            advertiser?.stopAdvertising(it)
        }
        onBroadcastStopped()
    }

    /**
     * Builds one 23-byte manufacturer frame for index i. With a 16-byte UUID and 4 id bytes the
     * frame is exactly full: 2 + 16 + 4 + 1 = 23. An id shorter than 4 bytes leaves zero bytes at
     * the end, because array() returns the whole buffer. More bytes than that make put throw
     * BufferOverflowException.
     */
    private fun buildBroadcastData(config: AdvertiserConfig, i: Int): AdvertiseData {
        val builder = AdvertiseData.Builder()
        // Beacon payload: 0x02 0x15 prefix, service UUID, first 4 id bytes, tx power
        val frame = ByteBuffer.allocate(23)
        frame.put(0x02.toByte())
        frame.put(0x15.toByte())

        val serviceUuid =
            AdvertisingData.buildServiceUuidFromHex(config.getServiceUuidHex(), i)

        val uuidBytes = UuidBytes.toBytes(serviceUuid)
        for (b in uuidBytes) {
            frame.put(b)
        }
        // The id hex is decoded in full, but only its first 4 bytes go into the frame.
        val id = HexUtils.toBytes(config.getIdHex())
        for (b in id.take(4)) {
            frame.put(b)
        }
        val txPower = 0xB5.toByte()
        frame.put(txPower)

        return builder
            .addManufacturerData(0x004C, frame.array())
            .build()
    }

    private fun startBroadcastAdvertising() {
        bluetoothManager.adapter.setName(config.getDeviceName())

        // initialize advertisers
        broadcastCallbacks =
            config.getServiceIndices().map { i ->
                val settings =
                    AdvertiseSettings.Builder().setAdvertiseMode(config.getAdvertiseMode())
                        // don't allow peer to peer connection
                        .setConnectable(false)
                        .setTimeout(60000) // stop after 60 seconds
                        .setTxPowerLevel(config.getTxPowerLevel())
                        .build()


                // The broadcast frame comes from the hex service UUID and the id, not from the
                // UUID base that the connectable path uses.
                val advertisementData = buildBroadcastData(config, i)

                val callback = BroadcastCallback()

                // As in the connectable path, a null advertiser skips the start call but the
                // callback is still kept.
                advertiser?.startAdvertising(settings, advertisementData, callback)
                callback
            }
    }

    /**
     * Called through the Callback handed to timeoutWatcher. It calls the base stopScanning only
     * while isAdvertising is set, and it leaves the advertisements and the callback lists
     * untouched.
     */
    override fun onResult(payload: Any?) {
        logger.debug("LollipopAdvertiser: context tick")

        if (isAdvertising) {
            logger.debug("LollipopAdvertiser: stopping scanning")
            stopScanning()
        }
    }

    /*
     * Advertising
     */
    override fun startAdvertising(): Boolean {
        logger.debug("startAdvertising start ")

        // Rescheduling first restarts the ten-minute window on every start. The method returns
        // true at once, and the real outcome arrives later through the callbacks.
        timeoutWatcher.reschedule()
        startConnectableAdvertising()

        // Broadcasts run alongside the connectable advertisements, so each service index can use
        // two advertising sets at once.
        if (config.isBroadcastEnabled()) {
            startBroadcastAdvertising()
        }
        return true
    }

    override fun stopAdvertising(): Boolean {
        logger.debug("stopAdvertising start")

        timeoutWatcher.cancel()

        // Both lists are stopped whether or not broadcast was enabled, and the method always
        // returns true.
        stopConnectableAdvertising()
        stopBroadcastAdvertising()

        return true
    }

    /**
     * Reports whether BLE is enabled for this context, independent of whether an advertiser is
     * present or advertising.
     */
    override val isBleAvailable: Boolean
        get() = BleSupportHelper.isBleEnabled(context)

    /**
     * An inner class, so each instance can call the outer advertiser's base hooks. There is one
     * instance per connectable advertisement, so the start hooks can fire once per service index.
     */
    inner class ConnectableCallback : AdvertiseCallback() {

        override fun onStartFailure(error: Int) {
            logger.debug("onStartFailure enter: " + AdvertisementErrorCodeUtils.asString(error))
            onConnectableFailed()
        }

        override fun onStartSuccess(settingsInEffect: AdvertiseSettings) {
            onConnectableStarted()
            logger.debug(
                "ConnectableCallback: onStartSuccess enter: "
            )
        }
    }

    /**
     * Same pattern for broadcasts; the error code is turned into text only for the log.
     */
    inner class BroadcastCallback : AdvertiseCallback() {

        override fun onStartFailure(error: Int) {
            logger.debug("onStartFailure enter: " + AdvertisementErrorCodeUtils.asString(error))
            onBroadcastFailed()
        }

        override fun onStartSuccess(settingsInEffect: AdvertiseSettings) {
            onBroadcastStarted()
            logger.debug(
                "BroadcaseCallback: onStartSuccess enter: "
            )
        }
    }

    companion object {
        private val logger: Logger = LoggerFactory.getLogger(LollipopAdvertiser::class.java)

        /**
         * Ten minutes is 600,000 ms, set with the companion object before any instance init passes
         * it to the timer.
         */
        private val timeoutMillis: Long =
            TimeUnit.MINUTES.toMillis(10)
    }

}

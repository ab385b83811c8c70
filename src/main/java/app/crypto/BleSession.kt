/*
 * Runs one BLE GATT session through these steps: connect, service discovery, notification
 * subscription and chunked data exchange, with a bounded reconnect loop. The public on* and write
 * methods take GATT events for the connection made in connect, whose callback is a
 * GattCallbackRelay built from the executor and this session. Each step moves a SessionState that
 * setState reports to the ScanListener. Subclasses supply the connectGatt call, connection
 * priority requests, MTU handling and whether discovery must be waited on. A SessionListener
 * supplies outgoing chunks and takes incoming bytes. Every session field is cleared together in
 * close.
 */
package app.crypto

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothManager
import android.bluetooth.BluetoothProfile
import android.content.Context

import com.assaabloy.mobilekeys.api.ble.SessionState
import com.assaabloy.mobilekeys.api.ble.util.GattErrors
import com.assaabloy.mobilekeys.api.ble.util.UuidPair
import com.assaabloy.mobilekeys.common.tools.HexUtils

import java.util.UUID

import org.slf4j.Logger
import org.slf4j.LoggerFactory

abstract class BleSession(
    val context: Context,
    private val executor: TaskExecutor,
    private val uuidPairs: Map<Int, UuidPair>,
    private val stateListener: ScanListener,
    val options: ConnectionConfig,
    private val connectionMode: ConnectionConfig.ConnectionMode
) : GattResultListener {

    companion object {

        const val MAX_MTU: Int = 517
        private var MAX_RETRIES = 3
        /**
         * Descriptor on the chosen characteristic that enableNotifications writes
         * ENABLE_NOTIFICATION_VALUE to.
         */
        private val CLIENT_CONFIG_UUID: UUID = UUID.fromString(StringDecoder.decode("", '\u0087', '\u0003'))
    }

    private val log: Logger = LoggerFactory.getLogger(BleSession::class.java)

    private var callback: GattCallback? = null
    private var gatt: BluetoothGatt? = null
    var transfer: SessionListener? = null
        private set

    fun setListener(listener: SessionListener?) {
        transfer = listener
    }

    var device: ScannedDevice? = null
        private set

    private var state: SessionState = SessionState.CLOSED
    /**
     * Counts down once per connect call and is reset to MAX_RETRIES by close and by
     * retryConnection when it gives up.
     */
    private var retriesLeft: Int = MAX_RETRIES
    /**
     * Key into uuidPairs chosen by findServiceIndex; -1 means no service has been matched yet, so
     * the UUID getters must not run before discovery.
     */
    private var uuidIndex: Int = -1

    /**
     * Characteristic found in enableNotifications; it both receives notifications and is the
     * target of writeBytes.
     */
    private var writeCharacteristic: BluetoothGattCharacteristic? = null

    /**
     * Called on an unexpected drop while the state allows reconnecting. With MAX_RETRIES 3, the
     * first connect leaves 2. Drops then reconnect at 2 (leaving 1) and at 1 (after a 200 ms
     * pause, leaving 0). The next drop sees 0, reports DISCONNECTED and throws, so there are three
     * connect attempts in all.
     */
    private fun retryConnection(error: Int) {
        val gatt = gatt
        val transfer = transfer
        val device = device

        // Without a live session there is nothing to retry, so the drop is silently ignored.
        if (gatt == null || transfer == null || device == null) {
            return
        }

        if (retriesLeft <= 0) {
            setState(SessionState.DISCONNECTED)
            retriesLeft = MAX_RETRIES

            throw RecoverableException(
                StringDecoder.decodeKeyed("", 'd', '\u0094', '\u0000') + MAX_RETRIES +
                        StringDecoder.decodeKeyed("", 'f', '2', '\u0003'),
                true
            )
        }
        GattErrors.gattConnectionStatusToMessage(error)
        transfer.onSessionClosed()
        // The old handle is disconnected and closed before connect replaces it with a new one.
        gatt.disconnect()
        gatt.close()
        if (retriesLeft == 1) {
            try {
                // Short pause before the last reconnect attempt.
                Thread.sleep(200)
            } catch (e: InterruptedException) {
            }
        }
        connect(device, transfer)
    }

    /**
     * Compares by address string. With no device stored (before connect stores it, or after
     * close), this is false and the event is dropped.
     */
    private fun isSameDevice(gatt: BluetoothGatt): Boolean {
        val deviceAddress = gatt.device.address
        return deviceAddress == device?.address()
    }

    /**
     * Needs uuidIndex set by findServiceIndex; throws if the chosen service lacks the expected
     * characteristic or the descriptor write cannot be queued.
     */
    @Throws(RecoverableException::class)
    private fun enableNotifications(gatt: BluetoothGatt) {
        val characteristicUuid = getCharacteristicUuid()
        val serviceUuid = getServiceUuid()

        val service = gatt.getService(serviceUuid)
        val characteristic = service.getCharacteristic(characteristicUuid)
            ?: throw RecoverableException(
                StringDecoder.decodeKeyed("", 't', '\u00e9', '\u0002') + characteristicUuid,
                true
            )

        writeCharacteristic = characteristic
        // Outgoing chunks are sent without waiting for a write response.
        characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
        StringBuilder(StringDecoder.decodeKeyed("", '\u0012', 'g', '\u0003')).append(characteristicUuid)
        gatt.setCharacteristicNotification(characteristic, true)
        val descriptor = characteristic.getDescriptor(CLIENT_CONFIG_UUID)
        StringBuilder(StringDecoder.decode("", '\u00a5', '\u0003')).append(descriptor.characteristic.uuid)
        descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE
        val wrote = gatt.writeDescriptor(descriptor)
        if (!wrote) {
            throw RecoverableException(
                StringDecoder.decode("", '\u00eb', '\u0000') +
                        CLIENT_CONFIG_UUID.toString()
            )
        }
        setState(SessionState.SUBSCRIBING)
    }

    private fun discoverServices(gatt: BluetoothGatt) {
        if (!gatt.discoverServices()) {
            throw RecoverableException(
                StringDecoder.decodeKeyed("", '\u00b8', '\u00e5', '\u0002'),
                true
            )
        }
        setState(SessionState.DISCOVERING)
    }

    /**
     * Asks the listener whether another chunk is due. If so, it is written (TRANSMIT); otherwise
     * the session waits for incoming data (RECEIVE). Nothing happens without a listener.
     */
    private fun sendNextChunk(gatt: BluetoothGatt) {
        transfer?.apply {
            if (canSendNext()) {
                writeBytes(gatt, outgoingData)
            } else {
                setState(SessionState.RECEIVE)
            }
        }
    }

    /**
     * A high-priority mode requests the priority only after the link is up, while a low-priority
     * mode does so right after connectGatt in connect.
     */
    private fun onConnected(gatt: BluetoothGatt) {
        setState(SessionState.CONNECTED)
        if (connectionMode === ConnectionConfig.ConnectionMode.PRIORITY_HIGH) {
            requestConnectionPriority(gatt, options.connectionPriority)
        }
        stateListener.onDeviceFound(device, retriesLeft)
        discoverServices(gatt)
    }

    /**
     * Picks the first uuidPairs entry whose service exists on the peer, in the map's iteration
     * order. If none matches, discovery fails with an exception.
     */
    private fun findServiceIndex(gatt: BluetoothGatt) {
        val entry = uuidPairs.entries.firstOrNull { gatt.getService(it.value.serviceUuid) != null }
            ?: throw RecoverableException(StringDecoder.decodeKeyed("", '\u0016', '<', '\u0001'))

        uuidIndex = entry.key
    }

    /**
     * The only place state changes, so every transition reaches the ScanListener.
     */
    fun setState(newState: SessionState) {
        state = newState
        stateListener.onStateChanged(state)
    }

    /**
     * State turns TRANSMIT before the write is queued, so a failed write leaves the session in
     * TRANSMIT when the exception is thrown.
     */
    private fun writeBytes(gatt: BluetoothGatt, bytes: ByteArray) {
        setState(SessionState.TRANSMIT)
        val characteristic = writeCharacteristic
            ?: throw RecoverableException(
                StringDecoder.decode("", '\u00c4', '\u0005'),
                true
            )

        characteristic.value = bytes
        if (!gatt.writeCharacteristic(characteristic)) {
            throw RecoverableException(
                StringDecoder.decode("", '\u00c4', '\u0002') + HexUtils.toHex(bytes),
                true
            )
        }
        HexUtils.toHex(bytes)
    }

    /**
     * Status 0 counts as a normal disconnect (device updated) and any other status as a loss.
     * Either way the session is then closed.
     */
    private fun onDisconnected(status: Int) {
        if (status == 0) {
            stateListener.onDeviceUpdated(device, state)
        } else {
            stateListener.onDeviceLost(device, state)
        }
        setState(SessionState.DISCONNECTED)
        close()
    }

    private fun createCallback(): GattCallback {
        return GattCallbackRelay(executor, this)
    }

    /**
     * Returns false without touching state if the listener refuses the device. Device and gatt are
     * stored only when connectGatt returns a handle, and retriesLeft is spent even when it returns
     * null.
     */
    fun connect(device: ScannedDevice, transfer: SessionListener): Boolean {
        device.address()

        this.transfer = transfer
        if (!transfer.connect(device)) {
            return false
        }
        setState(SessionState.CONNECTING)

        val remoteDevice = getRemoteDevice(context, device.address())

        val callback = createCallback().also { this.callback = it }

        retriesLeft--
        val gatt = connectGatt(remoteDevice, callback)
        return if (gatt != null) {
            this.gatt = gatt
            this.device = device
            if (connectionMode === ConnectionConfig.ConnectionMode.PRIORITY_LOW) {
                requestConnectionPriority(gatt, options.connectionPriority)
            }
            true
        } else false
    }

    /**
     * Handles bytes received from the peer: the listener settles its pending send, takes the data,
     * and then the next chunk (if any) goes out.
     */
    fun write(gatt: BluetoothGatt, bytes: ByteArray) {
        if (!isSameDevice(gatt)) {
            StringBuilder(StringDecoder.decodeKeyed("", '\u00fc', '\u0092', '\u0002'))
                .append(HexUtils.toHex(bytes))
                .append(StringDecoder.decode("", '\u0080', '\u0001'))
            return
        }

        transfer?.also {
            it.sendPending()
            HexUtils.toHex(bytes)
            it.onDataReceived(bytes)
            sendNextChunk(gatt)
        }
    }

    /**
     * Reports only errors from the current connection. The device is read first so the listener
     * still gets it after disconnect starts teardown.
     */
    override fun onResult(gatt: BluetoothGatt, error: RecoverableException) {
        if (gatt !== this.gatt) {
            return
        }
        val dev = device
        disconnect()
        stateListener.onDeviceLost(dev, state)
    }

    abstract fun shouldRetryServices(gatt: BluetoothGatt): Boolean

    /**
     * After the subclass applies the new MTU, notifications are enabled; the status argument is
     * not checked.
     */
    fun onMtuChanged(gatt: BluetoothGatt, mtu: Int, status: Int) {
        applyMtu(mtu)
        setState(SessionState.MTU_UPDATED)

        enableNotifications(gatt)
    }

    /**
     * Events after the state has become final are ignored. Otherwise the matching service is
     * located before the subclass decides whether to wait. If it waits, enableNotifications is
     * left to a later call such as onMtuChanged.
     */
    fun onServicesDiscovered(gatt: BluetoothGatt, error: Int) {
        if (!isActive()) {
            return
        }
        GattErrors.gattStatusToMessage(error)

        // Always locate the service index when services have been discovered.
        findServiceIndex(gatt)

        setState(SessionState.DISCOVERED)

        // Check if the service is available or if we should wait for it.
        if (!shouldRetryServices(gatt)) {
            enableNotifications(gatt)
        }
    }

    fun onCharacteristicChanged(gatt: BluetoothGatt) {
        sendNextChunk(gatt)
    }

    abstract fun applyMtu(mtu: Int)

    fun isActive(): Boolean {
        return !state.isFinal
    }

    fun isConnected(): Boolean = isActive()

    /**
     * Connected with success starts discovery. A disconnect is retried only while the current
     * state allows reconnecting; any other disconnect ends the session.
     */
    fun onConnectionStateChange(gatt: BluetoothGatt, status: Int, newState: Int) {
        if (!isSameDevice(gatt)) {
            return
        }

        if (!isActive()) {
            return
        }

        state.toString()
        GattErrors.connectionStateToString(newState)

        if (newState == BluetoothProfile.STATE_CONNECTED &&
            status == BluetoothGatt.GATT_SUCCESS
        ) {
            onConnected(gatt)
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED && state.canReconnect()) {
            retryConnection(status)
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            onDisconnected(status)
        }
    }

    /**
     * Inside apply, disconnect() is the BluetoothGatt call, while setState stays on the session.
     * The actual teardown follows from the later disconnected callback. Runtime and interrupt
     * exceptions are swallowed.
     */
    fun disconnect() {
        gatt?.apply {
            try {
                Thread.sleep(100)
                setState(SessionState.DISCONNECTING)
                disconnect()
            } catch (e: RuntimeException) {
            } catch (e: InterruptedException) {
            }
        }
    }

    fun destroy(): Boolean = close()

    /**
     * Returns false when there is no handle, or when closing throws. In that second case the
     * finally block still clears every field, tells the listener the session closed, resets
     * retries and sets CLOSED.
     */
    fun close(): Boolean {
        return gatt?.let {
            try {
                requestConnectionPriority(it, BluetoothGatt.CONNECTION_PRIORITY_BALANCED)

                it.close()
                true
            } catch (e: RuntimeException) {
                false
            } finally {
                gatt = null
                callback = null
                device = null
                transfer?.onSessionClosed()
                transfer = null
                retriesLeft = MAX_RETRIES
                setState(SessionState.CLOSED)
            }
        } ?: false
    }

    /**
     * The !! fails if uuidIndex is not a key of uuidPairs, as when -1 is used before discovery.
     */
    private fun getCharacteristicUuid(): UUID {
        return uuidPairs[uuidIndex]!!.characteristicUuid
    }

    private fun getServiceUuid(): UUID {
        return uuidPairs[uuidIndex]!!.serviceUuid
    }


    abstract fun connectGatt(
        device: BluetoothDevice,
        callback: GattCallback
    ): BluetoothGatt?

    abstract fun requestConnectionPriority(gatt: BluetoothGatt, connectionPriority: Int)

    /**
     * Resolves the stored address to a platform device through the application context's
     * BluetoothManager adapter.
     */
    private fun getRemoteDevice(context: Context, deviceAddress: String): BluetoothDevice {
        val bluetoothManager: BluetoothManager =
            context.applicationContext.getSystemService(BluetoothManager::class.java)!!
        return bluetoothManager.adapter.getRemoteDevice(deviceAddress)
    }
}

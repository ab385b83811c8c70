/*
 * Runs a single-client BLE GATT server that passes packets between a connected central and a
 * session handler supplied by the listener. openServer registers one primary service per
 * configured key, each with a notify/write-without-response characteristic. ServerCallback events
 * then drive connect, subscribe, setMtu, write, readCharacteristic, unsubscribe and
 * disconnectDevice. All of these share the one Connection field, which requireConnection checks
 * against the calling device's address. Every state change goes through setState, and outgoing
 * packets leave as notifications once subscribe has stored the service and characteristic UUIDs.
 */
package app.crypto

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattService
import android.content.Context

import com.assaabloy.mobilekeys.api.ble.SessionState
import com.assaabloy.mobilekeys.common.tools.HexUtils

import java.util.UUID
import java.util.concurrent.Semaphore

import org.slf4j.LoggerFactory

class GattServerManager(
    taskExecutor: TaskExecutor,
    context: Context,
    listener: ScannerListener,
    settings: ScannerSettings
) : ScannerBase(taskExecutor, context, listener, settings) {
    internal val log = LoggerFactory.getLogger(GattServerManager::class.java)!!

    /**
     * Binds the peer info given to the session, the live BluetoothDevice and the session handler
     * chosen for that peer; it is never mutated, only replaced by a copy.
     */
    private data class Connection(
        val peer: ConnectedDevice,
        val device: BluetoothDevice,
        val sessionHandler: SessionListener
    )

    private var gattCallback: ServerCallback? = null
    private var gattServer: BluetoothGattServer? = null
    private var connection: Connection? = null
    /**
     * Set by subscribe from the descriptor the client wrote and cleared by closeServer; sendPacket
     * looks up the characteristic with these, so they are null until a client subscribes.
     */
    private var serviceUuid: UUID? = null
    private var characteristicUuid: UUID? = null
    /**
     * Starts CLOSED; disconnectDevice reports the value held here as the peer's final state, so
     * whatever was set last before a disconnect is what the listener gets.
     */
    private var state: SessionState = SessionState.CLOSED

    /**
     * Keeps the field and the listener's view in step; assigning state directly would leave the
     * listener out of date.
     */
    private fun setState(state: SessionState) {
        this.state = state
        listener.notifyStateChanged(state)
    }

    /**
     * Swaps in the BluetoothDevice from the latest callback while keeping peer and session
     * handler, assigning a new Connection built by the data class copy.
     */
    private fun updateConnection(connection: Connection, device: BluetoothDevice) {
        this.connection = connection.copy(
            device = device
        )
    }

    /**
     * Returns the stored connection only if one exists and its device address equals the caller's;
     * otherwise it logs the event and runs handler, whose Nothing type forces it to leave. Callers
     * pass { return }, and because this function is inline that returns from the calling method.
     */
    private inline fun requireConnection(
        event: String,
        device: BluetoothDevice,
        handler: () -> Nothing
    ): Connection {
        return when (val conn = connection) {
            null -> {
                log.error("$event${StringDecoder.decode("", '#', '\u00ce', '\u0003')}")
                handler()
            }

            else -> {
                if (device.address != conn.device.address) {
                    log.error("${StringDecoder.decodeShort("", '\u001a', '\u0003')}${device.address}${StringDecoder.decodeShort("", 'J', '\u0003')}${conn.device.address}")
                    handler()
                }
                return conn
            }
        }
    }

    /**
     * If the session handler has a packet waiting, state becomes TRANSMIT and the packet goes out
     * as a notification; otherwise state becomes RECEIVE to await the client's next write. The
     * result of sendPacket is not checked.
     */
    private fun sendPending(handler: SessionListener, address: String) {
        if (handler.canSendNext()) {
            setState(SessionState.TRANSMIT)
            val data = handler.outgoingData
            sendPacket(address, data)
        } else {
            setState(SessionState.RECEIVE)
        }
    }

    fun connect(device: BluetoothDevice) {
        // With no open server, connection requests are dropped.
        val server = gattServer ?: return

        if (connection?.device?.address == device.address) {
            // Ignore multiple connection requests from connected device.
            return
        }

        server.connect(device, false)

        // Cancels the link and calls disconnectDevice, which only acts on the stored connection;
        // for a device that was not accepted it logs a mismatch or missing connection and returns,
        // leaving any existing connection in place.
        val disconnectWithErrorMsg = { message: String ->
            log.error(message)
            server.cancelConnection(device)
            disconnectDevice(device)
        }

        when (val conn = connection) {
            null -> {
                log.debug("${StringDecoder.decodeShort("", 't', '\u0005')}${device.address}")
                val peerInfo = ConnectedDevice(device.address, device.name)
                val handler = listener.findSession(peerInfo)

                // A connection is stored only when the listener finds a session for the peer and
                // that session accepts it; a null handler or a false from connect rejects the
                // device.
                if (handler != null && handler.connect(peerInfo)) {
                    connection = Connection(peerInfo, device, handler)
                    setState(SessionState.CONNECTED)
                } else {
                    disconnectWithErrorMsg("${StringDecoder.decodeShort("", '\u008c', '\u0002')}${peerInfo.address()}")
                }
            }

            else -> {
                // A second device while one is connected is rejected, so the single connection
                // field is never overwritten here.
                disconnectWithErrorMsg(
                    "${StringDecoder.decodeShort("", '\u000b', '\u0002')}${conn.device.address}${StringDecoder.decodeShort("", '\u009a', '\u0001')}${device.address}"
                )
            }
        }
    }

    /**
     * Whether scanning starts or stops, a connected client is cancelled first, with TIMEOUT set
     * just before disconnectDevice so that is the state reported for the peer; the server is
     * restarted only when scanning has started.
     */
    override fun onScanStateChanged(isStarted: Boolean) {
        // Close any connected client.
        gattServer?.let { server ->
            connection?.let { conn ->
                log.debug("${StringDecoder.decodeShort("", '\u008f', '\u0001')}${conn.device.address}")
                server.cancelConnection(conn.device)
                setState(SessionState.TIMEOUT)
                disconnectDevice(conn.device)
                // disconnectDevice already clears connection when the address matches; this clears
                // it even if that call returned early.
                connection = null
            }
        }

        if (isStarted) {
            start()
        }
    }

    /**
     * A client read is taken as a pull for the next outgoing packet, which is delivered through a
     * notification.
     */
    fun readCharacteristic(device: BluetoothDevice) {
        val event = StringDecoder.decodeShort("", '\u00b5', '\u0001')

        val conn = requireConnection(event, device) { return }
        updateConnection(conn, device = device)

        // Write the next outgoing packet.
        val handler = conn.sessionHandler
        val address = device.address
        sendPending(handler, address)
    }

    fun subscribe(device: BluetoothDevice, descriptor: BluetoothGattDescriptor) {
        val event = StringDecoder.decodeShort("", ',', '\u0002')

        val conn = requireConnection(event, device) { return }

        // Mark peer as connected to session.
        conn.peer.setConnected(true)

        // Remembers which service and characteristic the client enabled; with several services
        // registered, sendPacket notifies on the one most recently subscribed to.
        characteristicUuid = descriptor.characteristic.uuid
        serviceUuid = descriptor.characteristic.service.uuid

        setState(SessionState.SUBSCRIBED)
        updateConnection(conn, device = device)
    }

    /**
     * Passes the negotiated MTU to the session handler of the matching connection; calls from any
     * other device are logged and ignored.
     */
    fun setMtu(device: BluetoothDevice, mtu: Int) {
        val event = StringDecoder.decode("", 'Q', '\u009b', '\u0003')

        val conn = requireConnection(event, device) { return }
        updateConnection(conn, device = device)
        conn.sessionHandler.onMtuChanged(mtu)
    }

    /**
     * With no server open nothing is done; true is returned in both cases, and the connection
     * field is left as is.
     */
    override fun closeServer(): Boolean {
        gattServer?.let { server ->
            log.debug("${StringDecoder.decode("", '\u0086', 'r', '\u0001')}${HashFormatter.format(server.hashCode())}")
            server.close()
            gattServer = null
            gattCallback = null
            serviceUuid = null
            characteristicUuid = null
            listener.notifyServerStopped()
        }

        return true
    }

    /**
     * Clearing the peer's connected flag makes sendPacket return false for it until it subscribes
     * again, while the connection itself stays stored.
     */
    fun unsubscribe(device: BluetoothDevice) {
        val event = StringDecoder.decodeShort("", 'N', '\u0003')

        val conn = requireConnection(event, device) { return }

        // Mark peer as disconnected from session.
        conn.peer.setConnected(false)
        updateConnection(conn, device = device)

        setState(SessionState.UNSUBSCRIBED)
    }

    /**
     * The received bytes go to the session handler, then sendPending either notifies the next
     * packet or switches to RECEIVE.
     */
    fun write(device: BluetoothDevice, data: ByteArray) {
        val event = StringDecoder.decodeShort("", '/', '\u0001')

        val conn = requireConnection(event, device) { return }
        val sessionHandler = conn.sessionHandler
        sessionHandler.sendPending()
        updateConnection(conn, device = device)

        // Pass the received data to the session handler.
        log.debug("${StringDecoder.decodeShort("", '\u0083', '\u0002')}${HexUtils.toHex(data)}${StringDecoder.decode("", 'e', '\u0012', '\u0001')}${device.address}")
        sessionHandler.onDataReceived(data)

        // Write the next outgoing packet.
        val address = device.address
        val handler = conn.sessionHandler
        sendPending(handler, address)
    }

    /**
     * Sends only to the stored device, and only when the address matches and the peer has
     * subscribed; no server, no connection or any mismatch gives false. Otherwise the result is
     * that of notifyCharacteristicChanged with confirm false, a notification rather than an
     * indication.
     */
    override fun sendPacket(address: String, data: ByteArray): Boolean {
        gattServer?.let { server ->
            connection?.let { conn ->
                if (conn.peer.address() == address && conn.peer.isConnected) {
                    val service = server.getService(serviceUuid)
                    val characteristic = service.getCharacteristic(characteristicUuid)
                    characteristic.value = data
                    return server.notifyCharacteristicChanged(conn.device, characteristic, false)
                }
            }
        }

        return false
    }

    /**
     * Reports the peer with whatever state was current, closes the session and clears the
     * connection; a device other than the stored one is only logged.
     */
    fun disconnectDevice(device: BluetoothDevice) {
        val event = StringDecoder.decode("", '\u00f7', '\u009c', '\u0000')

        val conn = requireConnection(event, device) { return }

        // Notify the session manager and clean up.
        listener.updatePeerState(conn.peer, state)
        conn.sessionHandler.onSessionClosed()
        setState(SessionState.DISCONNECTED)

        connection = null
    }

    /**
     * addService completes asynchronously, so after each call the thread blocks on the semaphore
     * until the service callback records whether the status was GATT_SUCCESS and releases it.
     */
    override fun openServer(): Boolean {
        // Zero permits, so each acquire waits for exactly one callback release.
        val addedService = Semaphore(0)
        var added = false
        val callback = ServerCallback(
            taskExecutor,
            this,
            serviceCallback = { status, service ->
                added = status == BluetoothGatt.GATT_SUCCESS
                addedService.release()
            }
        )
        gattCallback = callback

        // Start the GATT server.
        val server = bluetoothManager.openGattServer(context, callback)
        if (server != null) {
            gattServer = server

            log.debug("${StringDecoder.decodeShort("", '[', '\u0000')}${HashFormatter.format(server.hashCode())}")
            // Service and characteristic UUIDs are derived per key from their configured bases,
            // while one descriptor UUID is shared by every service.
            for (key in settings.serviceIds) {
                val serviceUuid =
                    AdvertisingData.buildServiceUuidWithSuffix(settings.uuidBase, key)
                val characteristicUuid =
                    AdvertisingData.buildServiceUuid(settings.characteristicBase, key)
                val descriptorUuid = UUID.fromString(settings.descriptorUuid)
                log.debug(
                    "${StringDecoder.decodeShort("", 'k', '\u0004')}$serviceUuid${StringDecoder.decodeShort("", '\u0006', '\u0003')}$characteristicUuid${StringDecoder.decodeShort("", '\u00e3', '\u0001')}$descriptorUuid"
                )

                callback.setGattServer(server)

                val descriptor = BluetoothGattDescriptor(
                    descriptorUuid, BluetoothGattDescriptor.PERMISSION_READ or
                            BluetoothGattDescriptor.PERMISSION_WRITE
                )
                descriptor.value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE

                // Write-without-response carries client-to-server data into write, and notify
                // carries server-to-client data from sendPacket.
                val characteristic = BluetoothGattCharacteristic(
                    characteristicUuid,
                    BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE or
                            BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                    BluetoothGattCharacteristic.PERMISSION_READ or
                            BluetoothGattCharacteristic.PERMISSION_WRITE
                )

                characteristic.writeType = BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                characteristic.addDescriptor(descriptor)

                val service = BluetoothGattService(
                    serviceUuid, BluetoothGattService.SERVICE_TYPE_PRIMARY
                )
                service.addCharacteristic(characteristic)

                // False either when addService is refused at once or the callback reports a
                // failure status; services added before stay registered and the server stays open.
                if (!server.addService(service)) return false
                addedService.acquire()
                if (!added) return false
            }
            // The listener is told only after every service has been confirmed.
            listener.notifyServerStarted()
            return true
        } else {
            return false
        }
    }
}

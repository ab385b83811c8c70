/*
 * Receives BluetoothGattServer callbacks and turns write, connection-state, MTU and
 * notification-sent events into tasks scheduled on a weakly held TaskExecutor. Each task gets this
 * callback, so it can reach the logger and GattServerManager through the companion accessors.
 * Requests that need a reply are answered with GATT_SUCCESS and the received bytes. setGattServer
 * must be called before replies can go out, and service-added events go straight to the optional
 * serviceCallback.
 */
package app.crypto

import android.bluetooth.BluetoothDevice
import android.bluetooth.BluetoothGatt
import android.bluetooth.BluetoothGattCharacteristic
import android.bluetooth.BluetoothGattDescriptor
import android.bluetooth.BluetoothGattServer
import android.bluetooth.BluetoothGattService
import java.lang.ref.WeakReference
import java.util.Arrays
import org.slf4j.Logger
import org.slf4j.LoggerFactory

class ServerCallback(
    executor: TaskExecutor, private val serverManager: GattServerManager,
    private val serviceCallback: ((status: Int, BluetoothGattService) -> Unit)? = null
) : GattServerCallbackImpl() {
    /**
     * Stays null until setGattServer runs; replies before then are skipped by the safe call.
     */
    private var gattServer: BluetoothGattServer? = null
    /**
     * If the executor has been garbage collected, get() returns null and incoming events schedule
     * no task.
     */
    private val executorRef = WeakReference(executor)
    private val logger = LoggerFactory.getLogger(ServerCallback::class.java)!!

    /**
     * Always reports success at offset 0 and sends the given bytes back as the response value.
     */
    private fun sendResponse(device: BluetoothDevice, requestId: Int, value: ByteArray) {
        gattServer?.sendResponse(device, requestId, BluetoothGatt.GATT_SUCCESS, 0, value)
    }

    fun setGattServer(server: BluetoothGattServer) {
        gattServer = server
    }

    override fun onCharacteristicWriteRequest(
        device: BluetoothDevice,
        requestId: Int,
        characteristic: BluetoothGattCharacteristic,
        preparedWrite: Boolean,
        responseNeeded: Boolean,
        offset: Int,
        value: ByteArray,
    ) {
        super.onCharacteristicWriteRequest(device, requestId, characteristic, preparedWrite, responseNeeded,
            offset, value)
        executorRef.get()?.schedule(DataTask(this, device, value))

        // The reply echoes the written bytes after the data task has been queued.
        if (responseNeeded) {
            sendResponse(device, requestId, value)
        }
    }

    override fun onConnectionStateChange(device: BluetoothDevice, status: Int, newState: Int) {
        super.onConnectionStateChange(device, status, newState)
        executorRef.get()?.schedule(StateTask(this, newState, device))
    }

    override fun onDescriptorWriteRequest(
        device: BluetoothDevice,
        requestId: Int,
        descriptor: BluetoothGattDescriptor,
        preparedWrite: Boolean,
        responseNeeded: Boolean,
        offset: Int,
        value: ByteArray,
    ) {
        super.onDescriptorWriteRequest(device, requestId, descriptor, preparedWrite, responseNeeded, offset, value)

        // Only the standard enable or disable notification values schedule a task; any other
        // value, such as an indication value, schedules nothing but is still answered below.
        when {
            Arrays.equals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, value) -> {
                StringBuilder(StringDecoder.decodeKeyed("", 'E', '\u008a', '\u0001')).append(device)
                executorRef.get()?.schedule(DescriptorWriteTask(this, device, descriptor))
            }
            Arrays.equals(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE, value) -> {
                StringBuilder(StringDecoder.decodeKeyed("", '\u00af', '\u0004', '\u0003')).append(device)
                executorRef.get()?.schedule(DisableNotificationsTask(this, device))
            }
        }

        if (responseNeeded) {
            // The descriptor keeps the written value only when the client asked for a reply.
            descriptor.value = value
            sendResponse(device, requestId, value)
        }
    }

    /**
     * The new MTU is passed to the task along with the device.
     */
    override fun onMtuChanged(device: BluetoothDevice, mtu: Int) {
        executorRef.get()?.schedule(DeviceCommandTask(this, mtu, device))
    }

    override fun onNotificationSent(device: BluetoothDevice, status: Int) {
        super.onNotificationSent(device, status)
        executorRef.get()?.schedule(DeviceOpTask(this, status, device))
    }

    override fun onServiceAdded(status: Int, service: BluetoothGattService) {
        super.onServiceAdded(status, service)
        // Without a serviceCallback, service-added events go no further than the superclass.
        serviceCallback?.invoke(status, service)
    }

    /**
     * Static accessors let the scheduled tasks read this callback's private logger and manager.
     */
    companion object {
        @JvmStatic
        fun getLogger(callback: ServerCallback): Logger {
            return callback.logger
        }

        @JvmStatic
        fun getServerManager(callback: ServerCallback): GattServerManager {
            return callback.serverManager
        }
    }
}

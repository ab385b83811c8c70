/*
 * Defers each Bluetooth GATT callback to a TaskExecutor. Every override first calls the superclass
 * method, then wraps the forwarding call in a small local GattTask and schedules it, so the
 * BleSession receives the event when the executor runs the task. The session is also passed as the
 * task's GattResultListener, so a RecoverableException thrown while forwarding returns to it
 * through onResult. Callback arguments such as status, state and MTU are captured by the local
 * task classes for use when the task runs.
 */
package app.crypto;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

import java.lang.ref.WeakReference;

public class GattCallbackRelay extends GattCallback {
    /**
     * Held weakly, so the relay does not keep the executor alive; each callback fetches it afresh
     * with get().
     */
    private final WeakReference<TaskExecutor> executorRef;
    private final BleSession callbackTarget;

    public GattCallbackRelay(TaskExecutor executor, BleSession callbackTarget) {
        this.executorRef = new WeakReference<>(executor);
        this.callbackTarget = callbackTarget;
    }

    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        super.onCharacteristicChanged(gatt, characteristic);
        // Read here, before scheduling, so the task forwards the bytes delivered with this
        // notification rather than whatever the characteristic holds when the task later runs.
        final byte[] response = characteristic.getValue();
        TaskExecutor executor = this.executorRef.get();
        class CharacteristicChangedTask extends GattTask {
            public CharacteristicChangedTask(BluetoothGatt gatt, GattResultListener callback) {
                super(gatt, callback);
            }

            public void execute(BluetoothGatt gatt) {
                // Notified bytes go to the session's write method together with the gatt.
                callbackTarget.write(gatt, response);
            }
        }
        CharacteristicChangedTask characteristicChangedTask = new CharacteristicChangedTask(gatt, this.callbackTarget);
        executor.schedule(characteristicChangedTask);
    }

    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        super.onCharacteristicWrite(gatt, characteristic, status);
        TaskExecutor executor = this.executorRef.get();
        class CharacteristicWriteTask extends GattTask {
            public CharacteristicWriteTask(BluetoothGatt gatt, GattResultListener callback) {
                super(gatt, callback);
            }

            public void execute(BluetoothGatt gatt) {
                // A characteristic write completion reaches the session as onCharacteristicChanged
                // with only the gatt; the characteristic and status are not passed on.
                callbackTarget.onCharacteristicChanged(gatt);
            }
        }
        CharacteristicWriteTask writeTask = new CharacteristicWriteTask(gatt, this.callbackTarget);
        executor.schedule(writeTask);
    }

    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        super.onConnectionStateChange(gatt, status, newState);
        TaskExecutor executor = this.executorRef.get();
        class ConnectionStateTask extends GattTask {
            public ConnectionStateTask(BluetoothGatt gatt, GattResultListener callback) {
                super(gatt, callback);
            }

            public void execute(BluetoothGatt gatt) {
                // status and newState are captured from the enclosing callback and handed to the
                // session unchanged.
                callbackTarget.onConnectionStateChange(gatt, status, newState);
            }
        }
        ConnectionStateTask stateTask = new ConnectionStateTask(gatt, this.callbackTarget);
        executor.schedule(stateTask);
    }

    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        super.onDescriptorWrite(gatt, descriptor, status);
        TaskExecutor executor = this.executorRef.get();
        class DescriptorWriteTask extends GattTask {
            public DescriptorWriteTask(BluetoothGatt gatt, GattResultListener callback) {
                super(gatt, callback);
            }

            public void execute(BluetoothGatt gatt) {
                // Descriptor write completions are reported the same way as characteristic writes,
                // through onCharacteristicChanged with only the gatt.
                callbackTarget.onCharacteristicChanged(gatt);
            }
        }
        DescriptorWriteTask writeTask = new DescriptorWriteTask(gatt, this.callbackTarget);
        executor.schedule(writeTask);
    }

    public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
        super.onMtuChanged(gatt, mtu, status);
        TaskExecutor executor = this.executorRef.get();
        class MtuTask extends GattTask {
            public MtuTask(BluetoothGatt gatt, GattResultListener callback) {
                super(gatt, callback);
            }

            public void execute(BluetoothGatt gatt) {
                // mtu and status are captured from the enclosing callback and forwarded unchanged.
                callbackTarget.onMtuChanged(gatt, mtu, status);
            }
        }
        MtuTask mtuTask = new MtuTask(gatt, this.callbackTarget);
        executor.schedule(mtuTask);
    }

    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        super.onServicesDiscovered(gatt, status);
        TaskExecutor executor = this.executorRef.get();
        class ServicesTask extends GattTask {
            public ServicesTask(BluetoothGatt gatt, GattResultListener callback) {
                super(gatt, callback);
            }

            public void execute(BluetoothGatt gatt) {
                // The discovery status is captured from the enclosing callback; the session reads
                // the services from the gatt itself.
                callbackTarget.onServicesDiscovered(gatt, status);
            }
        }
        ServicesTask servicesTask = new ServicesTask(gatt, this.callbackTarget);
        executor.schedule(servicesTask);
    }
}

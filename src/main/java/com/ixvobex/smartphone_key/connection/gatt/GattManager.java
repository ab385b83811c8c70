/*
 * Keeps one Bluetooth LE GATT link to a lock and turns Android's binder-thread callbacks into
 * GattCallback events on the main thread. The expected order is connect, then onConnected with
 * service discovery, then an MTU request and onServicesDiscovered, then enableNotifications and
 * onEnableNotification, then writes, each answered by onAckReceived or onWriteError. Every event
 * passes through post, which drops it unless its BluetoothGatt is still the one held in gatt.
 */
package com.ixvobex.smartphone_key.connection.gatt;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ixvobex.smartphone_key.ble.model.RawPacket;

import java.util.UUID;

/**
 * Holds the GATT link to one lock: connects, discovers the lock's service by itself, turns on its
 * notifications and writes frames. Every event goes to the GattCallback on the main thread; events
 * of a link that was closed or replaced are dropped.
 */
public final class GattManager {
    private static final String TAG = GattManager.class.getName();
    private static final UUID SERVICE_UUID = UUID.fromString("6e400001-4846-4c4b-8e4d-48465f4c4f43");
    /** The phone writes to it. */
    private static final UUID WRITE_UUID = UUID.fromString("6e400002-4846-4c4b-8e4d-48465f4c4f43");
    /** The lock notifies on it. */
    private static final UUID NOTIFY_UUID = UUID.fromString("6e400003-4846-4c4b-8e4d-48465f4c4f43");
    /**
     * This is the standard Client Characteristic Configuration descriptor; writing the enable
     * value to it switches on the lock's notifications.
     */
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Room for the 73-byte key exchange frame of protocol version 3. */
    private static final int MTU = 80;

    private final GattCallback callback;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private volatile BluetoothGatt gatt;
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattCharacteristic notifyCharacteristic;
    /**
     * Holds the last array handed to write, for the ack to return. A second write before the first
     * ack replaces it, so only one write should be in flight at a time.
     */
    private volatile byte[] written;

    private GattManager(GattCallback callback) {
        this.callback = callback;
    }

    public static GattManager create(GattCallback callback) {
        return new GattManager(callback);
    }

    public void connect(final Context context, final BluetoothDevice device) {
        // Closing first clears gatt, so events already queued for the old link are dropped.
        // connectGatt then runs on the main thread without auto-connect and over LE only, and gatt
        // is set there.
        close();
        handler.post(() -> gatt = device.connectGatt(context, false, gattCallback, BluetoothDevice.TRANSPORT_LE));
    }

    /**
     * gatt is kept, so the coming disconnect still reports onDisconnected; close must follow to
     * release the link.
     */
    public void disconnect() {
        BluetoothGatt current = gatt;
        if (current != null) {
            current.disconnect();
        }
    }

    public void close() {
        BluetoothGatt current = gatt;
        // gatt is cleared before disconnecting, so the resulting disconnect event is filtered out
        // and no onDisconnected follows close.
        gatt = null;
        if (current != null) {
            current.disconnect();
            current.close();
        }
    }

    public void enableNotifications() {
        BluetoothGatt current = gatt;
        // Works only after discovery has succeeded and returns silently otherwise. If the lock
        // lacks the descriptor, notifications are enabled locally but onEnableNotification never
        // arrives.
        if (current == null || notifyCharacteristic == null) {
            return;
        }
        current.setCharacteristicNotification(notifyCharacteristic, true);
        BluetoothGattDescriptor descriptor = notifyCharacteristic.getDescriptor(CCCD_UUID);
        if (descriptor != null) {
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            current.writeDescriptor(descriptor);
        }
    }

    public void write(byte[] data) {
        BluetoothGatt current = gatt;
        written = data;
        if (current == null || writeCharacteristic == null) {
            // Failures are posted rather than called directly, so onWriteError arrives on the main
            // thread after write returns.
            handler.post(callback::onWriteError);
            return;
        }
        writeCharacteristic.setValue(data);
        if (!current.writeCharacteristic(writeCharacteristic)) {
            handler.post(callback::onWriteError);
        }
    }

    /** Runs event on the main thread if g is still the link in use. */
    private void post(final BluetoothGatt g, final Runnable event) {
        handler.post(() -> {
            // The check runs on the main thread when the event runs, not when it was queued, so
            // events queued before close or connect are dropped too.
            if (g == gatt) {
                event.run();
            }
        });
    }

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(final BluetoothGatt g, int status, int newState) {
            Log.d(TAG, "connection state " + newState + ", status " + status);
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                // Discovery starts only after onConnected has run and only for the current link;
                // other states, such as connecting, are ignored.
                post(g, () -> {
                    callback.onConnected();
                    g.discoverServices();
                });
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                post(g, callback::onDisconnected);
            }
        }

        @Override
        public void onServicesDiscovered(final BluetoothGatt g, int status) {
            BluetoothGattService service = g.getService(SERVICE_UUID);
            if (status != BluetoothGatt.GATT_SUCCESS || service == null
                    || service.getCharacteristic(WRITE_UUID) == null || service.getCharacteristic(NOTIFY_UUID) == null) {
                post(g, callback::onServiceDiscoveryFailed);
                return;
            }
            writeCharacteristic = service.getCharacteristic(WRITE_UUID);
            notifyCharacteristic = service.getCharacteristic(NOTIFY_UUID);
            // onServicesDiscovered is reported either way: at once if the MTU request cannot
            // start, otherwise from onMtuChanged whatever MTU or status comes back.
            if (!g.requestMtu(MTU)) {
                post(g, callback::onServicesDiscovered);
            }
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            post(g, callback::onServicesDiscovered);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                post(g, callback::onEnableNotification);
            }
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
            // written is read before posting, because a later write may replace it before the
            // event runs.
            final byte[] frame = written;
            if (status == BluetoothGatt.GATT_SUCCESS) {
                post(g, () -> callback.onAckReceived(new RawPacket(frame)));
            } else {
                post(g, callback::onWriteError);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
            // The value is taken on the callback thread, before the next notification can
            // overwrite it.
            final byte[] value = characteristic.getValue();
            post(g, () -> callback.onDataReceived(value));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
            post(g, () -> callback.onDataReceived(value));
        }
    };
}

package com.alrivo.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for a Bluetooth LE lock device (not the real hardware): it lives in Robolectric's Bluetooth shadows.
 * While in range it advertises its scan record every 100 ms to the app's running scans (new and legacy API),
 * offers its GATT services to a connection the app opens, hands each write the app makes to the subclass, and
 * sends the subclass's notifications back to the app. Subclasses play one lock family's side of the protocol.
 */
public abstract class StandInLock {
    /** The client characteristic configuration descriptor, through which the app turns notifications on. */
    protected static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    protected final BluetoothDevice device;
    protected final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The RSSI stays at -60 unless a subclass changes it. A real device's signal strength varies
     * from one advertisement to the next.
     */
    protected int rssi = -60;
    protected BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private boolean inRange;

    protected StandInLock(String address) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
    }

    /** The advertisement's raw bytes. */
    protected abstract byte[] scanRecord();

    /** The services the lock offers. */
    protected abstract List<BluetoothGattService> services();

    /** The app wrote value to the characteristic. */
    protected abstract void onWrite(UUID characteristic, byte[] value);

    /** The app wrote value to a descriptor of the characteristic. */
    protected void onDescriptorWrite(UUID characteristic, UUID descriptor, byte[] value) {
    }

    /** The app closed the connection. */
    protected void onDisconnected() {
    }

    /**
     * An advertisement: the flags (LE general discoverable, no BR/EDR), the complete list of 128-bit service UUIDs
     * holding service (none when null) and the complete local name.
     */
    protected static byte[] advertisement(UUID service, String name) {
        byte[] text = name.getBytes(StandardCharsets.UTF_8);
        ByteBuffer record = ByteBuffer.allocate(3 + (service == null ? 0 : 18) + 2 + text.length)
                .order(ByteOrder.LITTLE_ENDIAN);
        record.put((byte) 2).put((byte) 0x01).put((byte) 0x06);
        if (service != null) {
            record.put((byte) 17).put((byte) 0x07).putLong(service.getLeastSignificantBits())
                    .putLong(service.getMostSignificantBits());
        }
        record.put((byte) (text.length + 1)).put((byte) 0x09).put(text);
        return record.array();
    }

    /**
     * The lock's one primary service: a characteristic the app writes to and one that sends the lock's frames
     * (notifyProperty: PROPERTY_NOTIFY or PROPERTY_INDICATE), with its CCCD.
     */
    protected static List<BluetoothGattService> service(UUID service, UUID write, UUID notify, int notifyProperty) {
        BluetoothGattService gattService = new BluetoothGattService(service, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        gattService.addCharacteristic(new BluetoothGattCharacteristic(write,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic notifying = new BluetoothGattCharacteristic(notify, notifyProperty, 0);
        notifying.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        gattService.addCharacteristic(notifying);
        return Collections.singletonList(gattService);
    }

    /** Starts advertising and accepting connections. */
    public void placeInRange() {
        inRange = true;
        ScanRecord record = ScanRecord.parseFromBytes(scanRecord());
        shadowOf(device).setName(record.getDeviceName());
        shadowOf(device).setGattConnectionInterceptor(this::accept);
        handler.post(this::advertise);
    }

    /** Stops advertising. */
    public void leaveRange() {
        inRange = false;
    }

    private void advertise() {
        if (!inRange) {
            return;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter.isEnabled()) {
            byte[] bytes = scanRecord();
            ScanResult result = new ScanResult(device, ScanRecord.parseFromBytes(bytes), rssi,
                    SystemClock.elapsedRealtimeNanos());
            ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
            // Copies: a scan or callback may stop while it is told.
            for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(scanner.getActiveScans())) {
                if (matches(scan.scanFilters(), result)) {
                    scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }
            for (BluetoothAdapter.LeScanCallback callback : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                callback.onLeScan(device, rssi, bytes);
            }
        }
        handler.postDelayed(this::advertise, 100);
    }

    private static boolean matches(List<ScanFilter> filters, ScanResult result) {
        if (filters == null || filters.isEmpty()) {
            return true;
        }
        for (ScanFilter filter : filters) {
            if (filter.matches(result)) {
                return true;
            }
        }
        return false;
    }

    /** A new connection from the app: offer the services, connect, and listen to what the app writes. */
    private void accept(BluetoothGatt newGatt) {
        gatt = newGatt;
        ShadowBluetoothGatt shadow = shadowOf(newGatt);
        for (BluetoothGattService service : services()) {
            shadow.addDiscoverableService(service);
        }
        app = shadow.getGattCallback();
        shadow.setGattCallback(new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                app.onConnectionStateChange(g, status, newState);
                if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                    onDisconnected();
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                app.onServicesDiscovered(g, status);
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                app.onMtuChanged(g, mtu, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic ch, int status) {
                final byte[] value = ch.getValue().clone();
                // A real lock takes the write, then acknowledges it.
                handler.post(() -> {
                    onWrite(ch.getUuid(), value);
                    app.onCharacteristicWrite(g, ch, status);
                });
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
                final byte[] value = d.getValue() == null ? new byte[0] : d.getValue().clone();
                handler.post(() -> {
                    StandInLock.this.onDescriptorWrite(d.getCharacteristic().getUuid(), d.getUuid(), value);
                    app.onDescriptorWrite(g, d, status);
                });
            }
        });
        // A real lock takes the connection a moment later.
        handler.post(() -> shadow.notifyConnection(device.getAddress()));
    }

    /** Sends value to the app as a notification (or indication) of the characteristic, after delayMs. */
    protected void notify(UUID characteristic, byte[] value, long delayMs) {
        // Notifications go out whether or not the app has turned them on through the CCCD. A BLE
        // server sends them only after the client has enabled them.
        final BluetoothGatt target = gatt;
        handler.postDelayed(() -> {
            if (target == null || !shadowOf(target).isConnected()) {
                return;
            }
            for (BluetoothGattService service : target.getServices()) {
                BluetoothGattCharacteristic ch = service.getCharacteristic(characteristic);
                if (ch != null) {
                    ch.setValue(value);
                    app.onCharacteristicChanged(target, ch, value);
                    return;
                }
            }
        }, delayMs);
    }
}

package com.alrivo.stubs;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;

import com.oblevex.justinmobile.obscured.BitStringCodec;
import com.oblevex.justinmobile.obscured.ByteUtils2;
import com.oblevex.justinmobile.sdk.ble.JustinBle;
import com.oblevex.justinmobile.sdk.model.Result;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in SA lock (not the real hardware), the lock side of JustinBle's protocol: it advertises
 * JustinBle.SERVICE_UUID and its name, takes the key frame on its writable characteristic and answers on its
 * notifiable one: access granted for the key it was given, rejected for another, or, when given a failure code,
 * that failure.
 */
public class SaLock extends StandInLock {
    private static final UUID WRITE_UUID = UUID.fromString("a5a10002-4f42-4c56-8a53-4a5553544942");
    private static final UUID NOTIFY_UUID = UUID.fromString("a5a10003-4f42-4c56-8a53-4a5553544942");
    private final String name;
    private final byte[] key;
    private final Integer failure;
    private final ByteArrayOutputStream frame = new ByteArrayOutputStream();

    /** keyText: the key it grants, in BitStringCodec's text; failure: the error code it answers with, or null. */
    public SaLock(String name, String keyText, Integer failure) {
        super("5A:00:00:00:00:01");
        this.name = name;
        this.key = BitStringCodec.decodeString(keyText);
        this.failure = failure;
    }

    @Override
    protected byte[] scanRecord() {
        byte[] uuidLittleEndian = ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
                .putLong(JustinBle.SERVICE_UUID.getLeastSignificantBits())
                .putLong(JustinBle.SERVICE_UUID.getMostSignificantBits()).array();
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        return ByteUtils2.concat(ByteUtils2.concat(new byte[]{2, 0x01, 0x06, 17, 0x07}, uuidLittleEndian),
                ByteUtils2.concat(new byte[]{(byte) (nameBytes.length + 1), 0x09}, nameBytes));
    }

    @Override
    protected List<BluetoothGattService> services() {
        BluetoothGattService service = new BluetoothGattService(JustinBle.SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE_UUID,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        BluetoothGattCharacteristic notify = new BluetoothGattCharacteristic(NOTIFY_UUID,
                BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notify.addDescriptor(new BluetoothGattDescriptor(JustinBle.NOTIFY_DESCRIPTOR_UUID,
                BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(notify);
        return Collections.singletonList(service);
    }

    @Override
    protected void onWrite(UUID characteristic, byte[] value) {
        frame.write(value, 0, value.length);
        byte[] received = frame.toByteArray();
        if (received.length < 3
                || received.length < 3 + ByteUtils2.bytesToLongBE(Arrays.copyOf(received, 3))) {
            return;
        }
        frame.reset();
        byte[] answer;
        if (failure != null) {
            answer = new byte[]{JustinBle.FAILURE, (byte) (int) failure};
        } else if (Arrays.equals(Arrays.copyOfRange(received, 3, received.length), key)) {
            answer = new byte[]{Result.ACCESS_GRANTED};
        } else {
            answer = new byte[]{Result.ACCESS_REJECTED};
        }
        notify(NOTIFY_UUID, answer, 50);
    }

    @Override
    protected void onDisconnected() {
        frame.reset();
    }
}

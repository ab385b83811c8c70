package com.alrivo.stubs;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.oblevex.justinmobile.obscured.BitStringCodec;
import com.oblevex.justinmobile.obscured.ByteArrays;
import com.oblevex.justinmobile.sdk.ble.JustinBle;
import com.oblevex.justinmobile.sdk.model.Result;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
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

    /** Params: key= the key it grants, in BitStringCodec's text; name= (default SA-101); fail= the error code it answers with. */
    public SaLock(Map<String, String> params) {
        super("5A:00:00:00:00:01");
        name = params.getOrDefault("name", "SA-101");
        key = BitStringCodec.decodeString(params.get("key"));
        failure = params.containsKey("fail") ? Integer.valueOf(params.get("fail")) : null;
    }

    @Override
    protected byte[] scanRecord() {
        return advertisement(JustinBle.SERVICE_UUID, name);
    }

    @Override
    protected List<BluetoothGattService> services() {
        return service(JustinBle.SERVICE_UUID, WRITE_UUID, NOTIFY_UUID, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    }

    @Override
    protected void onWrite(UUID characteristic, byte[] value) {
        frame.write(value, 0, value.length);
        byte[] received = frame.toByteArray();
        if (received.length < 3
                || received.length < 3 + ByteArrays.bytesToLongBE(Arrays.copyOf(received, 3))) {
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

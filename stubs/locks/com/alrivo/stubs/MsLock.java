package com.alrivo.stubs;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Base64;

import com.alrivo.smartLockModule.Defines;
import com.alrivo.smartLockModule.encoding.AES;
import com.alrivo.smartLockModule.mstblelib.MSTUtils;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Stand-in for an MS lock (not the real device): the lock's side of the exchange that mstblelib.MSTUtils describes.
 * It advertises its 8-character name (system, room, type, mains flag and check byte), sends the challenge, checks
 * the app's answer with its system's static values (a3), answers with its proof, sends its reader description to
 * the app when it is of type 1 or 8, decrypts the key blocks and opens for a key whose data ("d3": system code and
 * room, two bytes each, high byte first) names its own system and room, and refuses others. Indications carry the
 * fragment header (high nibble: last fragment's index, low nibble: this one's).
 * Params: system=77 room=101 type=0 mains=0 mode=3 (2: L2) a3=Base64 of 16 bytes name=Room101 address=...
 * drop=1 (drops the link instead of answering the app's response)
 */
public class MsLock extends StandInLock {
    /** The a3 of the README's keys. */
    public static final String A3 = "c3lzdGVtNzctc2VjcmV0IQ==";
    private static final BigInteger P = BigInteger.valueOf(MSTUtils.DH_PRIME);
    private static final BigInteger G = BigInteger.valueOf(MSTUtils.DH_GENERATOR);
    private static final SecureRandom RANDOM = new SecureRandom();

    private final int system;
    private final int room;
    private final int type;
    private final boolean mains;
    private final int mode;
    private final byte[] a3;
    private final String name;
    private final boolean drop;
    private BigInteger secret;
    private int crc;
    private BigInteger sessionKey;
    private long counter;
    private final ByteArrayOutputStream blocks = new ByteArrayOutputStream();

    public MsLock(Map<String, String> params) {
        super(params.getOrDefault("address", "4D:53:00:00:00:01"));
        system = Integer.parseInt(params.getOrDefault("system", "77"));
        room = Integer.parseInt(params.getOrDefault("room", "101"));
        type = Integer.parseInt(params.getOrDefault("type", "0"));
        mains = "1".equals(params.get("mains"));
        mode = Integer.parseInt(params.getOrDefault("mode", "3"));
        a3 = Base64.decode(params.getOrDefault("a3", A3), Base64.DEFAULT);
        name = params.getOrDefault("name", "Room" + room);
        drop = "1".equals(params.get("drop"));
    }

    /** A start command's MS key: Base64 of the AES/ECB encryption of the smart-key JSON, zero-padded to 16. */
    public static String key(String json) {
        byte[] text = json.getBytes(StandardCharsets.UTF_8);
        AES aes = new AES();
        aes.setKey(Defines.ENCRYPTION_KEY.getBytes(StandardCharsets.UTF_8));
        return Base64.encodeToString(aes.encript(Arrays.copyOf(text, (text.length + 15) / 16 * 16)), Base64.NO_WRAP);
    }

    @Override
    protected byte[] scanRecord() {
        byte[] id = {(byte) (system >> 8 & 0x0F), (byte) system, (byte) (room >> 4), (byte) (room << 4 | type),
                (byte) (mains ? 0x80 : 0), (byte) 0xBE};
        for (int i = 0; i < 5; i++) {
            id[5] ^= id[i];
        }
        return advertisement(null, Base64.encodeToString(id, Base64.NO_WRAP));
    }

    @Override
    protected List<BluetoothGattService> services() {
        return service(MSTUtils.MSTPrivateServiceUUID, MSTUtils.MSTWriteCharacteristicUUID,
                MSTUtils.MSTReadCharacteristicUUID, BluetoothGattCharacteristic.PROPERTY_INDICATE);
    }

    @Override
    protected void onDescriptorWrite(UUID characteristic, UUID descriptor, byte[] value) {
        if (!Arrays.equals(value, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)) {
            return;
        }
        // The challenge: 01 mode DevType DevFlags DevMAC[6] A[4] CRC0.
        secret = randomExponent();
        byte[] challenge = new byte[16];
        challenge[0] = 0x01;
        challenge[1] = (byte) mode;
        challenge[2] = (byte) type;
        String[] mac = device.getAddress().split(":");
        for (int i = 0; i < 6; i++) {
            challenge[4 + i] = (byte) Integer.parseInt(mac[i], 16);
        }
        put(G.modPow(secret, P), challenge, 10);
        crc = MSTUtils.putCRC(0xFFFF, challenge, 14);
        send(challenge, 50);
    }

    @Override
    protected void onWrite(UUID characteristic, byte[] value) {
        if (value.length == 17 && value[0] == 0x00 && value[1] == 0x01) {
            answer(Arrays.copyOfRange(value, 1, 17));
        } else if (Arrays.equals(value, new byte[] {0x00, 0x02, 0x01})) {
            send(name.getBytes(StandardCharsets.UTF_8), 50);
        } else if (value.length == 17 && (value[0] & 0xF0) >= 0x20 && (value[0] & 0xF0) <= 0x30) {
            blocks.write(value, 1, 16);
            if (value[0] == 0x22 || value[0] == 0x33) {
                keyResult(blocks.toByteArray());
                blocks.reset();
            }
        }
    }

    @Override
    protected void onDisconnected() {
        blocks.reset();
    }

    /** Checks the app's response (its CRC and proof P = S ^ St0) and sends the lock's, or the auth error. */
    private void answer(byte[] appResponse) {
        if (drop) {
            handler.postDelayed(() -> shadowOf(gatt).notifyDisconnection(device.getAddress()), 50);
            return;
        }
        boolean l3 = mode == 3;
        BigInteger shared = word(appResponse, l3 ? 2 : 6).modPow(secret, P);
        int crc1 = MSTUtils.MSTbleCalcCRC16(crc, appResponse, 14, 0);
        if (appResponse[1] != mode || crc1 != MSTUtils.BytesToWordLH(appResponse, 14)
                || word(appResponse, 10).longValue() != (shared.longValue() ^ staticValue(0))) {
            send(new byte[] {0x03, 0x01}, 50);
            return;
        }
        byte[] response = new byte[l3 ? 16 : 11];
        response[0] = 0x01;
        response[1] = (byte) (l3 ? 0x06 : 0x04);
        response[2] = 1;
        response[3] = 0;
        response[4] = 0x42;
        BigInteger session = shared;
        if (l3) {
            BigInteger b = randomExponent();
            put(G.modPow(b, P), response, 6);
            session = word(appResponse, 6).modPow(b, P);
        }
        put(BigInteger.valueOf(shared.longValue() ^ staticValue(1)), response, response.length - 6);
        int crc2 = MSTUtils.putCRC(crc1, response, response.length - 2);
        sessionKey = BigInteger.valueOf(session.longValue() ^ staticValue(2));
        counter = (crc1 & 0xFF) << 24 | (crc1 >> 8) << 16 | (crc2 & 0xFF) << 8 | crc2 >> 8;
        counter = (counter ^ staticValue(3)) & 0xFFFFFFFFL;
        crc = crc2;
        send(response, 50);
    }

    /** Decrypts the key data, checks its CRC3 and whether it names this system and room; then the door state. */
    private void keyResult(byte[] data) {
        for (int i = 0; i < data.length; i += 4) {
            counter = (counter + 1) & 0xFFFFFFFFL;
            long stream = BigInteger.valueOf(counter).modPow(sessionKey, P).longValue();
            put(BigInteger.valueOf(word(data, i).longValue() ^ stream), data, i);
        }
        int len = data.length == 64 ? 56 : 46;
        boolean intact = MSTUtils.MSTbleCalcCRC16(crc, data, len, 0) == MSTUtils.BytesToWordLH(data, len);
        boolean ours = ((data[0] & 0xFF) << 8 | data[1] & 0xFF) == system
                && ((data[2] & 0xFF) << 8 | data[3] & 0xFF) == room;
        byte[] result = new byte[16];
        result[0] = 0x02;
        result[1] = 0x01;
        result[6] = (byte) (intact && ours ? 0 : 1);
        send(result, 100);
        send(new byte[] {0x02}, 600);
    }

    /** Sends payload as indications of at most 20 bytes, each behind its fragment header. */
    private void send(byte[] payload, long delayMs) {
        int last = (payload.length - 1) / 19;
        for (int i = 0; i <= last; i++) {
            byte[] part = Arrays.copyOfRange(payload, i * 19, Math.min(payload.length, i * 19 + 19));
            byte[] frame = new byte[part.length + 1];
            frame[0] = (byte) (last << 4 | i);
            System.arraycopy(part, 0, frame, 1, part.length);
            notify(MSTUtils.MSTReadCharacteristicUUID, frame, delayMs + 10L * i);
        }
    }

    private long staticValue(int i) {
        return word(a3, 4 * i).longValue();
    }

    private static BigInteger word(byte[] b, int off) {
        return new BigInteger(1, Arrays.copyOfRange(b, off, off + 4));
    }

    private static void put(BigInteger v, byte[] b, int off) {
        long x = v.longValue();
        for (int i = 0; i < 4; i++) {
            b[off + i] = (byte) (x >> (24 - 8 * i));
        }
    }

    private static BigInteger randomExponent() {
        return new BigInteger(32, RANDOM).mod(P.subtract(BigInteger.valueOf(3))).add(BigInteger.valueOf(2));
    }
}

package com.alrivo.stubs;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.util.Base64;

import com.alrivo.smartLockModule.Defines;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for an MS lock (not the real device): the lock's side of the exchange that mstblelib.MSTUtils describes.
 * It advertises its 8-character name (system, room, type, mains flag and check byte), sends the challenge, checks
 * the app's answer with its system's static values (a3), answers with its proof, sends its reader description to
 * the app when it is of type 1 or 8, decrypts the key blocks and opens for a key whose data ("d3": system code and
 * room, two bytes each, high byte first) names its own system and room, and refuses others. Indications carry the
 * fragment header (high nibble: last fragment's index, low nibble: this one's).
 * Params: system=77 room=101 type=0 mains=0 mode=3 (2: L2) a3=Base64 of 16 bytes name=Room101 address=...
 */
public class MsLock extends StandInLock {
    static final UUID SERVICE = UUID.fromString("4d535400-0001-4c4f-434b-4d5354424c45");
    static final UUID READ = UUID.fromString("4d535400-0002-4c4f-434b-4d5354424c45");
    static final UUID WRITE = UUID.fromString("4d535400-0003-4c4f-434b-4d5354424c45");
    static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** The a3 of the README's keys. */
    public static final String A3 = "c3lzdGVtNzctc2VjcmV0IQ==";
    private static final BigInteger P = BigInteger.valueOf(0xFFFFFF2FL);
    private static final BigInteger G = BigInteger.valueOf(5);
    private static final SecureRandom RANDOM = new SecureRandom();

    private final int system;
    private final int room;
    private final int type;
    private final boolean mains;
    private final int mode;
    private final byte[] a3;
    private final String name;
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
    }

    /** A start command's MS key: Base64 of the AES/ECB encryption of the smart-key JSON, zero-padded to 16. */
    public static String key(String json) throws Exception {
        byte[] text = json.getBytes(StandardCharsets.UTF_8);
        Cipher aes = Cipher.getInstance("AES/ECB/NoPadding");
        aes.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Defines.ENCRYPTION_KEY.getBytes(StandardCharsets.UTF_8), "AES"));
        return Base64.encodeToString(aes.doFinal(Arrays.copyOf(text, (text.length + 15) / 16 * 16)), Base64.NO_WRAP);
    }

    @Override
    protected byte[] scanRecord() {
        byte[] id = {(byte) (system >> 8 & 0x0F), (byte) system, (byte) (room >> 4), (byte) (room << 4 | type),
                (byte) (mains ? 0x80 : 0), (byte) 0xBE};
        for (int i = 0; i < 5; i++) {
            id[5] ^= id[i];
        }
        byte[] text = Base64.encodeToString(id, Base64.NO_WRAP).getBytes(StandardCharsets.US_ASCII);
        byte[] record = new byte[5 + text.length];
        record[0] = 2;
        record[1] = 0x01;
        record[2] = 0x06;
        record[3] = (byte) (text.length + 1);
        record[4] = 0x09;
        System.arraycopy(text, 0, record, 5, text.length);
        return record;
    }

    @Override
    protected List<BluetoothGattService> services() {
        BluetoothGattService service = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic read = new BluetoothGattCharacteristic(READ,
                BluetoothGattCharacteristic.PROPERTY_INDICATE, BluetoothGattCharacteristic.PERMISSION_READ);
        read.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(read);
        service.addCharacteristic(new BluetoothGattCharacteristic(WRITE,
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        return Collections.singletonList(service);
    }

    @Override
    protected void onDescriptorWrite(UUID characteristic, UUID descriptor, byte[] value) {
        if (!Arrays.equals(value, BluetoothGattDescriptor.ENABLE_INDICATION_VALUE)) {
            return;
        }
        // The challenge: 01 mode DevType DevFlags DevMAC[6] A[4] CRC0.
        secret = randomExponent();
        byte[] c = new byte[16];
        c[0] = 0x01;
        c[1] = (byte) mode;
        c[2] = (byte) type;
        String[] mac = device.getAddress().split(":");
        for (int i = 0; i < 6; i++) {
            c[4 + i] = (byte) Integer.parseInt(mac[i], 16);
        }
        put(G.modPow(secret, P), c, 10);
        crc = putCrc(0xFFFF, c, 14);
        send(c, 50);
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
    private void answer(byte[] r) {
        boolean l3 = mode == 3;
        BigInteger shared = word(r, l3 ? 2 : 6).modPow(secret, P);
        int crc1 = crc16(crc, r, 14);
        if (r[1] != mode || crc1 != (r[14] & 0xFF | (r[15] & 0xFF) << 8)
                || word(r, 10).longValue() != (shared.longValue() ^ staticValue(0))) {
            send(new byte[] {0x03, 0x01}, 50);
            return;
        }
        byte[] d = new byte[l3 ? 16 : 11];
        d[0] = 0x01;
        d[1] = (byte) (l3 ? 0x06 : 0x04);
        d[2] = 1;
        d[3] = 0;
        d[4] = 0x42;
        BigInteger session = shared;
        if (l3) {
            BigInteger b = randomExponent();
            put(G.modPow(b, P), d, 6);
            session = word(r, 6).modPow(b, P);
        }
        put(BigInteger.valueOf(shared.longValue() ^ staticValue(1)), d, d.length - 6);
        int crc2 = putCrc(crc1, d, d.length - 2);
        sessionKey = BigInteger.valueOf(session.longValue() ^ staticValue(2));
        counter = (crc1 & 0xFF) << 24 | (crc1 >> 8) << 16 | (crc2 & 0xFF) << 8 | crc2 >> 8;
        counter = (counter ^ staticValue(3)) & 0xFFFFFFFFL;
        crc = crc2;
        send(d, 50);
    }

    /** Decrypts the key data, checks its CRC3 and whether it names this system and room; then the door state. */
    private void keyResult(byte[] data) {
        for (int i = 0; i < data.length; i += 4) {
            counter = (counter + 1) & 0xFFFFFFFFL;
            long stream = BigInteger.valueOf(counter).modPow(sessionKey, P).longValue();
            put(BigInteger.valueOf(word(data, i).longValue() ^ stream), data, i);
        }
        int len = data.length == 64 ? 56 : 46;
        boolean intact = crc16(crc, data, len) == (data[len] & 0xFF | (data[len + 1] & 0xFF) << 8);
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
            notify(READ, frame, delayMs + 10L * i);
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

    private static int putCrc(int seed, byte[] b, int len) {
        int c = crc16(seed, b, len);
        b[len] = (byte) c;
        b[len + 1] = (byte) (c >> 8);
        return c;
    }

    /** CRC-16 with polynomial 0x1021, high bit first. */
    private static int crc16(int seed, byte[] b, int len) {
        int c = seed;
        for (int i = 0; i < len; i++) {
            c ^= (b[i] & 0xFF) << 8;
            for (int k = 0; k < 8; k++) {
                c = (c & 0x8000) != 0 ? (c << 1 ^ 0x1021) & 0xFFFF : c << 1 & 0xFFFF;
            }
        }
        return c;
    }
}

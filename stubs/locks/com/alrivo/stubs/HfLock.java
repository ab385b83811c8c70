package com.alrivo.stubs;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.alrivo.smartLockModule.Defines;
import com.alrivo.smartLockModule.haefele.HaefeleUtils;

import at.favre.lib.crypto.HKDF;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPublicKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for an HF lock (not the real device), for the app's HF path and the ixvobex SDK alike. It advertises the
 * HF service and, as its name, Base64 of [number high, number low, special area]. When the app turns notifications
 * on it sends its challenge (CRC seeded with its number, version flags in byte 9), answers the app's 17-byte auth
 * frame with its response (nonce bytes 5-6, CRC seeded with the auth frame's CRC), takes the key parts (index first,
 * highest index first) and, once part 0 is in, checks the signature (CRC of the chain + key, or for version 1 also
 * 8 zero bytes + key + 0) and sends the 8-byte result [00 02 00 00 00 00 00 code]: 0 opened, 1 bad CRC, 2 other key.
 * An auth frame with a wrong CRC gets [00 03]. Each frame goes out after the write that asked for it is acknowledged.
 * Version 3 (the ixvobex SDK's): the lock has its own P-256 key pair. It answers the app's 73-byte key exchange
 * [00 01 02 00 01 kn 03 Qx Qy crc] with [00 02 00 token(16) crc]: ECDH of its private key and the app's Q, HKDF-Expand
 * "aes-key"/"aes-iv" to k0/iv0, token = AES-CBC(k0, iv0) of 16 random bytes N, session key and IV = k0^N, iv0^N. It
 * takes the parts [index, count, data, crc], decrypts them with the session key and answers the 16-byte result,
 * encrypted the same way.
 * Params: number= (default 101), area= (special area, default 0), key= (Base64 of the key bytes it opens for),
 * version=1|2|3 (default 2), rssi= (dBm, default -60).
 */
public class HfLock extends StandInLock {
    private static final UUID SERVICE = UUID.fromString(Defines.HB_SERVICE_UUID);
    /** The app writes to it. */
    private static final UUID RX = UUID.fromString(Defines.HB_CHAR_RX_UUID);
    /** The lock notifies on it. */
    private static final UUID TX = UUID.fromString(Defines.HB_CHAR_TX_UUID);
    private static final int OPENED = 0;
    private static final int BAD_CRC = 1;
    private static final int OTHER_KEY = 2;
    private static final long ANSWER_MS = 20;

    private final int number;
    private final int area;
    private final byte[] key;
    private final int version;
    private final byte[] nonce = new byte[4];
    private final Map<Integer, byte[]> parts = new TreeMap<>();
    private int challengeCrc;
    private int authCrc;
    private int responseCrc;
    private int appVersion;
    private boolean keyPhase;
    private KeyPair keyPair;
    private byte[] sessionKey;
    private byte[] sessionIv;

    public HfLock(Map<String, String> params) {
        super("48:46:00:00:00:01");
        number = Integer.parseInt(params.getOrDefault("number", "101"));
        area = Integer.parseInt(params.getOrDefault("area", "0"));
        key = Base64.getDecoder().decode(params.getOrDefault("key", ""));
        version = Integer.parseInt(params.getOrDefault("version", "2"));
        rssi = Integer.parseInt(params.getOrDefault("rssi", "-60"));
    }

    @Override
    protected byte[] scanRecord() {
        return advertisement(SERVICE, Base64.getEncoder().encodeToString(
                new byte[]{(byte) (number >> 8), (byte) number, (byte) area}));
    }

    @Override
    protected List<BluetoothGattService> services() {
        return service(SERVICE, RX, TX, BluetoothGattCharacteristic.PROPERTY_NOTIFY);
    }

    @Override
    protected void onDescriptorWrite(UUID characteristic, UUID descriptor, byte[] value) {
        if (TX.equals(characteristic) && value.length > 0 && value[0] != 0) {
            keyPhase = false;
            sessionKey = null;
            parts.clear();
            byte[] challenge = new byte[14];
            challenge[1] = 1;
            challenge[2] = 1;
            challenge[9] = (byte) (1 << (version - 1));
            challengeCrc = seal(number, challenge);
            notify(TX, challenge, ANSWER_MS);
        }
    }

    @Override
    protected void onWrite(UUID characteristic, byte[] value) {
        if (!keyPhase && value.length == 17 && value[0] == 0 && value[1] == 1 && value[2] == 2) {
            onAuth(value);
        } else if (!keyPhase && version == 3 && value.length == 73 && value[0] == 0 && value[1] == 1 && value[2] == 2) {
            onKeyExchange(value);
        } else if (keyPhase && sessionKey != null && value.length > 4) {
            onSealedPart(value);
        } else if (keyPhase && value.length > 1) {
            parts.put(value[0] & 0xFF, Arrays.copyOfRange(value, 1, value.length));
            if (value[0] == 0) {
                ByteArrayOutputStream signature = new ByteArrayOutputStream();
                parts.values().forEach(signature::writeBytes);
                byte[] result = {0, 2, 0, 0, 0, 0, 0, (byte) check(signature.toByteArray())};
                notify(TX, result, ANSWER_MS);
            }
        }
    }

    /** The app's auth frame [00 01 02 00 01 00 version 01 x6 n0 n1 crc]: answers with the response. */
    private void onAuth(byte[] frame) {
        authCrc = HaefeleUtils.extractCRC(frame);
        // The CRC covers bytes 1-14; the ixvobex SDK counts the zeroed CRC bytes too.
        byte[] zeroed = Arrays.copyOf(Arrays.copyOf(frame, 15), 17);
        if (authCrc != HaefeleUtils.calculateCRC16(challengeCrc, frame, 15)
                && authCrc != HaefeleUtils.calculateCRC16(challengeCrc, zeroed, zeroed.length)) {
            notify(TX, new byte[]{0, 3}, ANSWER_MS);
            return;
        }
        appVersion = frame[6];
        nonce[0] = frame[13];
        nonce[1] = frame[14];
        byte[] token = new byte[2];
        new SecureRandom().nextBytes(token);
        nonce[2] = token[0];
        nonce[3] = token[1];
        byte[] response = new byte[10];
        response[1] = 1;
        response[2] = 2;
        response[5] = nonce[2];
        response[6] = nonce[3];
        responseCrc = seal(authCrc, response);
        keyPhase = true;
        notify(TX, response, ANSWER_MS);
    }

    /** Version 3: the app's key exchange, answered with the token that fixes the session key. */
    private void onKeyExchange(byte[] frame) {
        authCrc = HaefeleUtils.extractCRC(frame);
        byte[] zeroed = Arrays.copyOf(Arrays.copyOf(frame, 71), 73);
        if (authCrc != HaefeleUtils.calculateCRC16(challengeCrc, zeroed, zeroed.length)) {
            notify(TX, new byte[]{0, 3}, ANSWER_MS);
            return;
        }
        try {
            if (keyPair == null) {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
                generator.initialize(new ECGenParameterSpec("secp256r1"));
                keyPair = generator.generateKeyPair();
            }
            ECPoint point = new ECPoint(new BigInteger(1, Arrays.copyOfRange(frame, 7, 39)),
                    new BigInteger(1, Arrays.copyOfRange(frame, 39, 71)));
            KeyAgreement agreement = KeyAgreement.getInstance("ECDH");
            agreement.init(keyPair.getPrivate());
            agreement.doPhase(KeyFactory.getInstance("EC").generatePublic(
                    new ECPublicKeySpec(point, ((ECPublicKey) keyPair.getPublic()).getParams())), true);
            byte[] secret = agreement.generateSecret();
            HKDF hkdf = HKDF.fromHmacSha256();
            sessionKey = hkdf.expand(secret, "aes-key".getBytes(StandardCharsets.US_ASCII), 16);
            sessionIv = hkdf.expand(secret, "aes-iv".getBytes(StandardCharsets.US_ASCII), 16);
            byte[] random = new byte[16];
            new SecureRandom().nextBytes(random);
            byte[] response = new byte[21];
            response[1] = 2;
            System.arraycopy(aes(Cipher.ENCRYPT_MODE).doFinal(random), 0, response, 3, 16);
            for (int i = 0; i < 16; i++) {
                sessionKey[i] ^= random[i];
                sessionIv[i] ^= random[i];
            }
            seal(authCrc, response);
            keyPhase = true;
            notify(TX, response, ANSWER_MS);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Version 3: a key part [index, count, data, crc]; after the last one, the encrypted result. */
    private void onSealedPart(byte[] part) {
        int count = part[1] & 0xFF;
        boolean crcOk = HaefeleUtils.extractCRC(part) == HaefeleUtils.calculateCRC16(0, part, part.length - 2);
        parts.put(part[0] & 0xFF, crcOk ? Arrays.copyOfRange(part, 2, part.length - 2) : null);
        if (parts.size() < count) {
            return;
        }
        int code;
        if (parts.containsValue(null)) {
            code = BAD_CRC;
        } else {
            ByteArrayOutputStream sealed = new ByteArrayOutputStream();
            parts.values().forEach(sealed::writeBytes);
            byte[] padded = Arrays.copyOf(key, (key.length + 15) / 16 * 16);
            try {
                code = Arrays.equals(aes(Cipher.DECRYPT_MODE).doFinal(sealed.toByteArray()), padded) ? OPENED : OTHER_KEY;
            } catch (GeneralSecurityException e) {
                code = OTHER_KEY;
            }
        }
        byte[] result = new byte[16];
        result[1] = 2;
        result[7] = (byte) code;
        try {
            notify(TX, aes(Cipher.ENCRYPT_MODE).doFinal(result), ANSWER_MS);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private Cipher aes(int mode) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");
        cipher.init(mode, new SecretKeySpec(sessionKey, "AES"), new IvParameterSpec(sessionIv));
        return cipher;
    }

    /** The result code for the reassembled key signature. */
    private int check(byte[] signature) {
        int length = signature.length;
        if (appVersion == 1 && length >= 9 && Arrays.equals(Arrays.copyOf(signature, 8), new byte[8])
                && signature[length - 1] == 0) {
            return Arrays.equals(Arrays.copyOfRange(signature, 8, length - 1), key) ? OPENED : OTHER_KEY;
        }
        byte[] chain = new byte[length + 7];
        chain[1] = (byte) authCrc;
        chain[2] = (byte) (authCrc >> 8);
        System.arraycopy(nonce, 0, chain, 3, 4);
        chain[7] = (byte) responseCrc;
        chain[8] = (byte) (responseCrc >> 8);
        System.arraycopy(signature, 2, chain, 9, length - 2);
        if (HaefeleUtils.calculateCRC16(challengeCrc, chain, chain.length) != HaefeleUtils.createLoHiCRC(signature, 2)) {
            return BAD_CRC;
        }
        return Arrays.equals(Arrays.copyOfRange(signature, 2, length), key) ? OPENED : OTHER_KEY;
    }

    /** Puts the CRC of frame (seeded with seed) into its last two bytes, low byte first, and returns it. */
    private static int seal(int seed, byte[] frame) {
        int crc = HaefeleUtils.calculateCRC16(seed, frame, frame.length - 2);
        frame[frame.length - 2] = (byte) crc;
        frame[frame.length - 1] = (byte) (crc >> 8);
        return crc;
    }
}

/*
 * Checks MSTUtils's 32-bit Diffie-Hellman power against BigInteger, then plays the lock's side of
 * an MSTBleDevice session. With BigInteger it computes each value the lock would send or check,
 * using DH_PRIME, DH_GENERATOR and four 4-byte static words written into the shared
 * MSTUtils.dhAuthStaticValues. A CRC chains from each frame into the next. A last check shows that
 * two device objects keep separate key frames.
 */
package com.alrivo.smartLockModule.mstblelib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Random;

@RunWith(RobolectricTestRunner.class)
public class MSTUtilsTest {
    private static final BigInteger P = BigInteger.valueOf(MSTUtils.DH_PRIME);
    /**
     * Sixteen ASCII bytes read as four big-endian words: word 0 is the app's proof mask, word 4
     * the lock's, word 8 the session key mask and word 12 the counter mask.
     */
    private static final byte[] A3 = "system77-secret!".getBytes(StandardCharsets.US_ASCII);

    @Test
    public void dh32PowmodIsModularPower() {
        // A fixed seed makes the 500 base and exponent pairs repeat on each run; inputs and result
        // are all read big-endian.
        Random random = new Random(5);
        byte[] base = new byte[4];
        byte[] exp = new byte[4];
        for (int i = 0; i < 500; i++) {
            random.nextBytes(base);
            random.nextBytes(exp);
            assertEquals(word(base, 0).modPow(word(exp, 0), P), word(MSTUtils.DH32powmod(base, exp), 0));
        }
    }

    /** The lock's side of an L2 session, played here: the challenge's CRC, both proofs, and the 48 key bytes. */
    @Test
    public void l2SessionChecksChallengeAndProofAndKeysTheKeyData() {
        for (int i = 0; i < 4; i++) {
            // Installs A3 into the static values before a device is made; all expected proofs
            // below are computed from these words.
            System.arraycopy(A3, 4 * i, MSTUtils.dhAuthStaticValues[i], 0, 4);
        }
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("4D:53:00:00:00:09");
        shadowOf(device).setName("AE0GUACl");
        MSTBleDevice lock = new MSTBleDevice(device);
        BigInteger a = BigInteger.valueOf(987654321);
        byte[] chall = new byte[16];
        chall[0] = 0x01;
        chall[1] = 0x02;
        // Challenge as built here: bytes 0-1 are a header and bytes 10-13 hold g^a mod p
        // big-endian. putCRC, seeded with 0xFFFF, returns the CRC of bytes 0-13, stores it at
        // 14-15 low byte first, and the next frame chains from it.
        put(BigInteger.valueOf(MSTUtils.DH_GENERATOR).modPow(a, P), chall, 10);
        int crc0 = MSTUtils.putCRC(0xFFFF, chall, 14);
        // Flipping one bit of the public value after the CRC was stored must fail the check;
        // flipping it back restores the valid frame.
        chall[9] ^= 1;
        assertFalse(lock.checkDeviceChallenge(chall));
        chall[9] ^= 1;
        assertTrue(lock.checkDeviceChallenge(chall));
        assertEquals(2, lock.AuthMode);

        // Skips the reply's first byte and keeps 16: bytes 6-9 are the app's public value, bytes
        // 10-13 its proof, and bytes 14-15 a CRC chained from crc0, checked on a clone so the
        // stored CRC isn't overwritten.
        byte[] app = Arrays.copyOfRange(lock.getAppResponseChallenge(), 1, 17);
        int crc1 = MSTUtils.putCRC(crc0, app.clone(), 14);
        assertEquals(crc1, MSTUtils.BytesToWordLH(app, 14));
        // Shared secret s = (app public)^a mod p; the app's proof must equal s xor A3 word 0.
        BigInteger s = word(app, 6).modPow(a, P);
        assertEquals(s.xor(word(A3, 0)), word(app, 10));
        // Lock reply of 11 bytes with the proof at 5-8 and the CRC chained from crc1 at 9-10;
        // holding the app's own proof (word 0) it must be refused, and only word 4 is accepted.
        byte[] response = {0x01, 0x04, 1, 0, 0x42, 0, 0, 0, 0, 0, 0};
        put(s.xor(word(A3, 0)), response, 5);
        MSTUtils.putCRC(crc1, response, 9);
        assertFalse("another system's proof", lock.checkDecodeDeviceResponse(response));
        put(s.xor(word(A3, 4)), response, 5);
        int crc2 = MSTUtils.putCRC(crc1, response, 9);
        assertTrue(lock.checkDecodeDeviceResponse(response));

        // The 56 key bytes go out as three 16-byte frames tagged 0x20, 0x21 and 0x22, with a
        // one-byte fourth frame; the 48 sent bytes are 46 key bytes plus a CRC.
        byte[] keydata = new byte[56];
        new Random(7).nextBytes(keydata);
        assertTrue(lock.encodeSendKeyData(keydata));
        assertEquals(1, lock.getKeydataBlk(3).length);
        byte[] sent = new byte[48];
        for (int i = 0; i < 3; i++) {
            assertEquals(0x20 + i, lock.getKeydataBlk(i)[0]);
            System.arraycopy(lock.getKeydataBlk(i), 1, sent, 16 * i, 16);
        }
        // Decrypts as the lock would: session key = s xor A3 word 8; the counter is (crc1 low,
        // crc1 high, crc2 low, crc2 high) read big-endian xor A3 word 12; each 4-byte word is
        // xored with (++counter)^key mod p.
        BigInteger sessionKey = s.xor(word(A3, 8));
        long counter = word(new byte[] {(byte) crc1, (byte) (crc1 >> 8), (byte) crc2, (byte) (crc2 >> 8)}, 0)
                .xor(word(A3, 12)).longValue();
        for (int i = 0; i < 48; i += 4) {
            put(word(sent, i).xor(BigInteger.valueOf(++counter).modPow(sessionKey, P)), sent, i);
        }
        assertArrayEquals(Arrays.copyOf(keydata, 46), Arrays.copyOf(sent, 46));
        // The CRC over the 46 decrypted bytes, chained from crc2, fills bytes 46-47.
        assertEquals(MSTUtils.MSTbleCalcCRC16(crc2, sent, 46, 0), MSTUtils.BytesToWordLH(sent, 46));
    }

    /** Two locks nearby: each device object keeps its own name's data and its own key frames. */
    @Test
    public void devicesKeepTheirOwnDataAndKeyFrames() {
        MSTBleDevice first = new MSTBleDevice(named("4D:53:00:00:00:09", "AE0GUACl"));
        MSTBleDevice second = new MSTBleDevice(named("4D:53:00:00:00:0A", "AE0GYQCU"));
        // The first name must give device number 101 and type 0.
        assertEquals(101, first.getmDeviceNumber());
        assertEquals(0, first.getmDeviceType());
        byte[] keydata = new byte[56];
        Arrays.fill(keydata, (byte) 7);
        assertTrue(first.encodeSendKeyData(keydata));
        // A copy of the first frame, so the comparison after the second device encodes shows
        // whether the first device's frame changed.
        byte[] frame = first.getKeydataBlk(0).clone();
        assertTrue(second.encodeSendKeyData(new byte[56]));
        assertArrayEquals(frame, first.getKeydataBlk(0));
    }

    private static BluetoothDevice named(String address, String name) {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        shadowOf(device).setName(name);
        return device;
    }

    /**
     * Four bytes from off, read as an unsigned big-endian number.
     */
    private static BigInteger word(byte[] b, int off) {
        return new BigInteger(1, Arrays.copyOfRange(b, off, off + 4));
    }

    private static void put(BigInteger v, byte[] b, int off) {
        for (int i = 0; i < 4; i++) {
            // Writes the low 32 bits of v big-endian at off; higher bits are dropped.
            b[off + i] = (byte) (v.longValue() >> (24 - 8 * i));
        }
    }
}

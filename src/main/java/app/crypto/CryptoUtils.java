/*
 * Provides static helpers that shorten and compare MACs and encode big integers as fixed 32-byte
 * arrays.
 */
package app.crypto;

import com.assaabloy.seos.access.internal.util.HexUtils;
import com.assaabloy.seos.access.util.SeosException;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.Arrays;

import org.bouncycastle.util.BigIntegers;

/**
 * Helper methods for cryptography.
 */
public final class CryptoUtils {
    public static final int MAC_LENGTH = 8;
    private static final int COORDINATE_LENGTH = 32;

    private CryptoUtils() {
        // prevent instantiation of this class
    }

    public static byte[] truncateToMacLength(byte[] full_mac) {
        // Keeps the first 8 bytes; a 16-byte MAC yields its first 8, a shorter input is
        // zero-padded to 8, and null stays null.
        return full_mac != null ? Arrays.copyOf(full_mac, MAC_LENGTH) : null;
    }

    public static void verifyMac(byte[] calculated, byte[] received) {
        // Arrays of different length count as a mismatch. On mismatch a SeosException is thrown
        // with both values in hex.
        if (!MessageDigest.isEqual(calculated, received)) {
            throw new SeosException("Invalid MAC, expected: " + HexUtils.toHex(received)
                    + ", calculated: " + HexUtils.toHex(calculated));
        }
    }

    public static byte[] toUnsignedBytes(BigInteger value) {
        // Produces exactly 32 big-endian bytes, left-padded with zeros. BigIntegers throws if the
        // value needs more than 32 bytes.
        return BigIntegers.asUnsignedByteArray(COORDINATE_LENGTH, value);
    }
}

package com.ixvobex.smartphone_key.util;

/**
 * Static helpers; none keeps state.
 */
public class ByteConversions {
    private static final char[] HEX_CHARS = "0123456789ABCDEF".toCharArray();

    public static byte highByte(int value) {
        // Returns only bits 8 to 15 after the cast; for example 0x1234 gives 0x12.
        return toByte(value >> 8);
    }

    public static byte lowByte(int value) {
        // The mask only matches the cast: 0x1234 gives 0x34.
        return toByte(value & 0xFF);
    }

    /**
     * Convert an integer to a byte
     *
     * @param n The integer which will be converted to a byte.
     * @return The byte value of n.
     */
    public static byte toByte(int n) {
        // Keeps the low 8 bits: 300 gives 44, 200 gives -56.
        return (byte) n;
    }

    /**
     * Convert a signed byte to an unsigned
     *
     * @param b byte value to be converted.
     * @return Unsigned value of b
     */
    public static int toUnsigned(byte b) {
        // For negative bytes this gives 128 to 255, for example (byte)0xFF gives 255; both
        // branches equal b & 0xFF.
        if (b < 0) {
            return b & 0xFF;
        } else {
            return b;
        }
    }

    /**
     * @brief Convert the provided byte[] to a hexadecimal string
     */
    public static String toHex(byte[] bytes) {
        // Two uppercase characters per byte; a null array throws.
        char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Mask gives 0 to 255, so 0xAB indexes A, then B.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = HEX_CHARS[v >>> 4];
            hexChars[j * 2 + 1] = HEX_CHARS[v & 0x0F];
        }
        return new String(hexChars);
    }
}

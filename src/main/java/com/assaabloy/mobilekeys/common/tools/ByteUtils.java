package com.assaabloy.mobilekeys.common.tools;

/**
 * Byte conversions.
 */
public final class ByteUtils {
    private ByteUtils() {
    }

    /**
     * @return the two bytes of the value, high byte first
     */
    public static byte[] shortToByteArray(short value) {
        // For example, 0x1234 gives {0x12, 0x34} and -1 gives {0xFF, 0xFF}.
        return new byte[]{(byte) (value >> 8), (byte) value};
    }
}

package com.alrivo.smartLockModule.encoding;

public class HexUtils {

    final private static char[] hexArray = "0123456789ABCDEF".toCharArray();

    /**
     * convert a byte array to a hex-string
     *
     * @param bytes raw-byte
     * @return hex-string
     */
    static public String bytesToHex(final byte[] bytes) {

        final char[] hexChars = new char[bytes.length * 2];
        for (int j = 0; j < bytes.length; j++) {
            // Masking drops the sign, so v is 0..255 and v >>> 4 indexes 0..15; e.g. (byte)0xF3
            // gives "F3".
            final int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }

        return new String(hexChars);
    }
}

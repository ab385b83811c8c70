package com.assaabloy.mobilekeys.common.tools;

/**
 * Hexadecimal text of bytes and back.
 */
public final class HexUtils {
    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    private HexUtils() {
    }

    public static String toHex(byte[] bytes) {
        if (bytes == null) {
            return "";
        }
        char[] text = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            text[2 * i] = DIGITS[(bytes[i] >> 4) & 0x0F];
            text[2 * i + 1] = DIGITS[bytes[i] & 0x0F];
        }
        return new String(text);
    }

    /**
     * @throws IllegalArgumentException when the text is not an even number of hex digits
     */
    public static byte[] toBytes(String hex) {
        String text = hex.replace(" ", "");
        if (text.length() % 2 != 0) {
            throw new IllegalArgumentException("Odd number of hex digits: " + hex);
        }
        byte[] bytes = new byte[text.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Character.digit(text.charAt(2 * i), 16);
            int low = Character.digit(text.charAt(2 * i + 1), 16);
            if (high < 0 || low < 0) {
                throw new IllegalArgumentException("Not a hex digit in: " + hex);
            }
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }
}

package com.assaabloy.mobilekeys.common.tools;

import org.bouncycastle.util.encoders.Hex;

/**
 * Hexadecimal text of bytes and back.
 */
public final class HexUtils {
    private HexUtils() {
    }

    public static String toHex(byte[] bytes) {
        // Null gives an empty string, not null; output is upper case, so {0x0A, 0xFF} gives
        // "0AFF".
        return bytes == null ? "" : Hex.toHexString(bytes).toUpperCase();
    }

    /**
     * @throws org.bouncycastle.util.encoders.DecoderException when the text is not an even number of hex digits
     */
    public static byte[] toBytes(String hex) {
        // Spaces are dropped first, so "0A FF" decodes; a null string throws.
        return Hex.decode(hex.replace(" ", ""));
    }
}

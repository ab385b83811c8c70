/*
 * Converts between byte arrays and upper-case hex text through Bouncy Castle's Hex encoder.
 */
package com.assaabloy.seos.access.internal.util;

import org.bouncycastle.util.encoders.Hex;

/**
 * Hex text of byte arrays, upper case.
 */
public final class HexUtils {
    private HexUtils() {
    }

    /**
     * A null array prints as the text null instead of throwing.
     */
    public static String toHex(byte[] bytes) {
        return bytes == null ? "null" : Hex.toHexString(bytes).toUpperCase();
    }

    public static String toHex(byte value) {
        return toHex(new byte[]{value});
    }

    public static byte[] toBytes(String hex) {
        return Hex.decode(hex.replace(" ", ""));
    }
}

/*
 * Thin wrappers over Android Base64 with DEFAULT flags, whose output contains line breaks:
 * colon-joined UTF-8 fields in, and decoding out to bytes or uppercase hex.
 */
package com.oblevex.justinmobile.obscured;

import android.util.Base64;

import java.nio.charset.Charset;

public class Base64Helper
{
    public static String encodeFields(String... strings)
    {
        String joined = TextJoiner.join(strings, ":");
        return Base64.encodeToString(joined.getBytes(Charset.forName("UTF8")), Base64.DEFAULT);
    }
    public static byte[] decodeBase64(String base64)
    {
        return Base64.decode(base64, Base64.DEFAULT);
    }
    public static String decodeBase64Hex(String base64)
    {
        return ByteArrays.toHexString(decodeBase64(base64));
    }
}

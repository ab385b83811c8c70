/*
 * Decodes hex text to bytes; upper-casing first lets lower-case digits decode too.
 */
package com.oblevex.justinmobile.obscured;

import com.google.common.io.BaseEncoding;

public class HexConverter
{
    public static byte[] hexToBytes(String hex)
    {
        return BaseEncoding.base16().decode(hex.toUpperCase());
    }
}

package com.oblevex.justinmobile.sdk;

import com.oblevex.justinmobile.obscured.HexConverter;

/**
 * Constant values used by the SDK.
 */
public interface SdkDefaults {

    String PREFIX = "";

    String SUFFIX = "";

    String SEPARATOR = "";

    String ALGORITHM = "";

    /**
     * Bytes decoded from a hex string with dashes removed.
     */
    byte[] KEY_BYTES = HexConverter.hexToBytes("".replace("-", ""));
}

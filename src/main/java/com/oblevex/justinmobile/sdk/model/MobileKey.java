package com.oblevex.justinmobile.sdk.model;

import com.oblevex.justinmobile.obscured.BitStringCodec;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;

/**
 * A Mobile Key, given as its text (the bytes in BitStringCodec's encoding).
 */
public class MobileKey {

    private final byte[] keyBytes;

    public MobileKey(String keyText) throws JustinException {
        keyBytes = BitStringCodec.decodeString(keyText);
        // A text that decodes to no bytes is refused, so a MobileKey never holds an empty key.
        if (keyBytes.length == 0) {
            throw new JustinException(JustinException.INVALID_MOBILE_KEY);
        }
    }

    public byte[] getKeyBytes() {
        // Returns a copy, so a caller cannot change the key held here.
        return keyBytes.clone();
    }
}

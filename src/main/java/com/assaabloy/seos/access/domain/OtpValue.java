package com.assaabloy.seos.access.domain;

import java.math.BigInteger;

/**
 * The current one-time password of an ADF: an unsigned big-endian number, shown with six digits at least.
 */
public final class OtpValue extends SeosObject {
    public OtpValue(SeosTag tag, byte[] data) {
        super(tag, data);
    }

    public String formatted() {
        // Zero-padded to six digits, so 42 shows as 000042; longer values print in full.
        return String.format("%06d", new BigInteger(1, seosData()));
    }
}

package com.assaabloy.seos.access.domain;

import java.math.BigInteger;

/**
 * The counter of an ADF's one-time passwords: an unsigned big-endian number.
 */
public final class OtpCounter extends SeosObject {
    public OtpCounter(SeosTag tag, byte[] data) {
        super(tag, data);
    }

    public long counter() {
        // Read unsigned, and longValue keeps only the low 64 bits. Example: 01 00 gives 256; empty
        // data gives 0.
        return new BigInteger(1, seosData()).longValue();
    }
}

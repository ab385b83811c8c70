/*
 * An APDU response kept as raw bytes. The last two bytes are read as the status word on each call,
 * and the bytes before them are the data.
 */
package com.assaabloy.seos.access.apdu;

import com.assaabloy.seos.access.internal.util.ArrayUtils;
import com.assaabloy.seos.access.internal.util.HexUtils;

import java.util.Arrays;

/**
 * An APDU response: data followed by the status word.
 */
public final class ApduResult {
    private static final int SW1_MORE_DATA = 0x61;
    private static final int SW1_OK = 0x90;

    private final byte[] bytes;

    /**
     * Fewer than two bytes is rejected, so status() and getData() always have a status word to
     * split off.
     */
    public ApduResult(byte[] bytes) {
        if (bytes.length < 2) {
            throw new IllegalArgumentException("An APDU response ends with two status bytes");
        }
        this.bytes = ArrayUtils.copy(bytes);
    }

    public StatusWord status() {
        return StatusWord.parse(Arrays.copyOfRange(bytes, bytes.length - 2, bytes.length));
    }

    /**
     * A response of only "90 00" gives empty data.
     */
    public byte[] getData() {
        return Arrays.copyOf(bytes, bytes.length - 2);
    }

    /** Normal processing: 9000, or 61xx when more data waits for GET RESPONSE. */
    public boolean isValidStatus() {
        // 9000 and 61xx pass, while warnings and errors such as 6A82 do not;
        // SeosOfflineScriptExecutor stops its script on the first response that fails this test.
        int sw1 = status().sw1();
        return sw1 == SW1_OK || sw1 == SW1_MORE_DATA;
    }

    /**
     * A 61xx status means GET RESPONSE must fetch more; for example 61 10 announces 16 bytes.
     */
    public boolean isMoreDataStatus() {
        return status().sw1() == SW1_MORE_DATA;
    }

    public byte[] toBytes() {
        return ArrayUtils.copy(bytes);
    }

    public String toHexString() {
        return HexUtils.toHex(bytes);
    }

    @Override
    public String toString() {
        return toHexString();
    }
}

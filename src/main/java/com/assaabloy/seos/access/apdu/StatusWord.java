/*
 * Holds a two-byte status word as one int from 0 to FFFF, compared by value so that a parsed
 * status equals the constants.
 */
package com.assaabloy.seos.access.apdu;

import com.assaabloy.seos.access.internal.util.HexUtils;

/**
 * The two status bytes SW1 SW2 that end an APDU response.
 */
public final class StatusWord {
    public static final StatusWord NO_ERROR = new StatusWord(0x9000);
    public static final StatusWord WRONG_LENGTH = new StatusWord(0x6700);
    public static final StatusWord FILE_NOT_FOUND = new StatusWord(0x6A82);
    public static final StatusWord UNKNOWN = new StatusWord(0x6F00);

    private final int value;

    /**
     * Masked to 16 bits, so sw1 stays between 0 and FF.
     */
    public StatusWord(int value) {
        this.value = value & 0xFFFF;
    }

    public static StatusWord parse(byte[] bytes) {
        if (bytes.length != 2) {
            throw new IllegalArgumentException("A status word has two bytes, got " + bytes.length);
        }
        // High byte first: { 0x6A, 0x82 } becomes 0x6A82, equal to FILE_NOT_FOUND.
        return new StatusWord((bytes[0] & 0xFF) << 8 | bytes[1] & 0xFF);
    }

    /**
     * Shifting alone is enough because the value is already masked, so 0x9000 gives 0x90.
     */
    public int sw1() {
        return value >> 8;
    }

    public int sw2() {
        return value & 0xFF;
    }

    public byte[] toBytes() {
        return new byte[]{(byte) sw1(), (byte) sw2()};
    }

    public String toHexString() {
        return HexUtils.toHex(toBytes());
    }

    /**
     * Equality and the hash both rest on the int value alone, so status words work as map keys and
     * in equals checks against the constants.
     */
    @Override
    public boolean equals(Object other) {
        return other instanceof StatusWord && ((StatusWord) other).value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return toHexString();
    }
}

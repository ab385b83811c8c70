/*
 * Value type for a BER-TLV tag, compared by its int alone in equals and hashCode.
 */
package com.assaabloy.seos.access.domain;

/**
 * A BER-TLV tag, one to four bytes held big-endian in an int (0x86, 0x7F49, 0xFF01).
 */
public final class SeosTag {
    private final int tag;

    public SeosTag(int tag) {
        this.tag = tag;
    }

    public int tag() {
        return tag;
    }

    public byte[] toBytes() {
        // Counts bytes up to the highest nonzero one, at least one and at most four: 0x7F49 gives
        // 7F 49, and 0 gives a single 00.
        int length = 1;
        while (length < 4 && tag >>> (8 * length) != 0) {
            length++;
        }
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            bytes[i] = (byte) (tag >>> (8 * (length - 1 - i)));
        }
        return bytes;
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof SeosTag && ((SeosTag) other).tag == tag;
    }

    @Override
    public int hashCode() {
        return tag;
    }

    @Override
    public String toString() {
        return Integer.toHexString(tag).toUpperCase();
    }
}

package com.assaabloy.seos.access.internal.util;

import java.io.ByteArrayOutputStream;

/**
 * Byte collector whose writes can be chained. It is no OutputStream: its write(byte[]) returns the stream.
 */
public final class FluentOutputStream {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public FluentOutputStream write(byte[] bytes) {
        // A null array throws at bytes.length.
        out.write(bytes, 0, bytes.length);
        return this;
    }

    public FluentOutputStream write(byte value) {
        out.write(value);
        return this;
    }

    /**
     * Writes a BER length in the long form with a fixed number of length bytes: 0x80 | count, then the length
     * big-endian in count bytes.
     */
    public FluentOutputStream writeLength(int length, int count) {
        out.write(0x80 | count);
        for (int shift = (count - 1) * 8; shift >= 0; shift -= 8) {
            // write(int) keeps the low 8 bits, so each step emits one byte: 300 with count 2 gives
            // 82 01 2C.
            out.write(length >>> shift);
        }
        return this;
    }

    public int size() {
        return out.size();
    }

    public byte[] toByteArray() {
        return out.toByteArray();
    }
}

package com.assaabloy.seos.access.domain;

import java.io.EOFException;
import java.io.IOException;
import java.util.Arrays;

/**
 * Reads BER-TLV objects one after the other from a byte array: multi-byte tags, short and long (81 to 83) lengths.
 * Tag 06 comes back as an {@link Oid}, every other tag as a {@link DataObject}.
 */
public final class SeosInputStream {
    /**
     * position is the index of the next unread byte; it only grows, so each object is read once.
     */
    private final byte[] bytes;
    private int position;

    public SeosInputStream(byte[] bytes) {
        this.bytes = bytes;
    }

    /** The next object, or null at the end of the data. */
    public SeosObject readObject() throws IOException {
        if (position >= bytes.length) {
            return null;
        }
        int tag = next();
        // Low five bits all set mean the tag goes on in more bytes, each with bit 8 set while
        // another follows: 9F 02 gives 0x9F02.
        if ((tag & 0x1F) == 0x1F) {
            int tagByte;
            do {
                tagByte = next();
                tag = tag << 8 | tagByte;
            } while ((tagByte & 0x80) != 0);
        }
        int length = next();
        // 81 to 83 give the count of big-endian length bytes that follow: 82 01 00 means 256; 80
        // and 84 up throw.
        if (length > 0x80 && length <= 0x83) {
            int count = length & 0x7F;
            length = 0;
            for (int i = 0; i < count; i++) {
                length = length << 8 | next();
            }
        } else if (length >= 0x80) {
            throw new IOException("Unsupported TLV length byte " + Integer.toHexString(length));
        }
        // Checked before copying, so a length past the end throws instead of giving a short value.
        if (length > bytes.length - position) {
            throw new EOFException("TLV value runs past the data");
        }
        byte[] value = Arrays.copyOfRange(bytes, position, position + length);
        position += length;
        SeosTag seosTag = new SeosTag(tag);
        return seosTag.equals(Oid.TAG) ? new Oid(value) : new DataObject(seosTag, value);
    }

    private int next() throws EOFException {
        if (position >= bytes.length) {
            throw new EOFException("TLV object truncated");
        }
        return bytes[position++] & 0xFF;
    }
}

package com.ixvobex.smartphone_key.util;

import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Parser class for Extended Inquiry Response (EIR) data given as a byte array.
 */
public final class EirParser {

    /**
     * Parse a byte array of type code, for <code>EIR Data Type</code> and get the local name or an
     * empty String if not given.
     */
    public static String parse(byte[] eirData) {
        return parse(eirData, new ArrayList<>());
    }

    /**
     * As parse(eirData), and adds the 16-bit and 128-bit service UUIDs listed in eirData to
     * overrideUuids.
     */
    public static String parse(byte[] eirData, final List<UUID> overrideUuids) {
        // Stays empty unless a type 0x09 record appears; a later name record overwrites an earlier
        // one.
        String localName = "";

        final ByteBuffer bb = ByteBuffer.wrap(eirData).order(ByteOrder.LITTLE_ENDIAN);

        // Each record is a length byte, then a type byte, then len - 1 payload bytes; a zero
        // length ends parsing.
        while (bb.remaining() > 2) {
            int len = bb.get() & 0xFF;
            if (len == 0) break;
            byte type = bb.get();
            // Stops on a truncated record rather than reading past the buffer.
            if (len - 1 > bb.remaining()) break;
            switch (type) {
                case 0x02: // Partial list of 16-bit UUIDs
                case 0x03: // Complete list of 16-bit UUIDs
                    // len also counts the type byte, so an odd leftover byte may be parsed as the
                    // next record's length.
                    while (len >= 2 && bb.remaining() >= 2) {
                        overrideUuids.add(
                                UUID.fromString(String.format("%08x-0000-1000-8000-00805f9b34fb", bb.getShort()))
                        );
                        len -= 2;
                    }
                    break;
                case 0x06: // Partial list of 128-bit UUIDs
                case 0x07: // Complete list of 128-bit UUIDs
                    while (len >= 16 && bb.remaining() >= 16) {
                        // With little-endian order, the first 8 bytes are the low half of the
                        // 128-bit UUID.
                        long lsb = bb.getLong();
                        long msb = bb.getLong();
                        overrideUuids.add(new UUID(msb, lsb));
                        len -= 16;
                    }
                    break;
                case 0x09: // Complete local name
                    final byte[] nameBytes = new byte[len - 1];
                    bb.get(nameBytes);
                    try {
                        localName = new String(nameBytes, "utf-8");
                    } catch (UnsupportedEncodingException e) {
                        Log.e(EirParser.class.getName(), "UTF9 not unspported. This should be impossible.", e);
                    }
                    break;
                default: // skip
                    ((Buffer) bb).position(bb.position() + len - 1);
                    break;
            }
        }
        return localName;
    }
}

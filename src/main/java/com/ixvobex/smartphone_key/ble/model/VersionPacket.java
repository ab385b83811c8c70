/*
 * Reads the lock's version packet. hasValidHeader checks the leading bytes 0, 1, 1 and a length
 * over 12. getVersion then picks the highest protocol version whose flag bit is set in byte 9, so
 * call hasValidHeader first to be sure byte 9 exists.
 */
package com.ixvobex.smartphone_key.ble.model;

import com.ixvobex.smartphone_key.ProtocolVersion;
import com.ixvobex.smartphone_key.util.ByteConversions;

/** Class to store the version packet received from the lock */
@SuppressWarnings("WeakerAccess")
public final class VersionPacket extends ResponsePacket {
    public VersionPacket(ResponsePacket packet) {
        super(packet);
    }

    /** Get the supported protocol version from the flags */
    public ProtocolVersion getVersion() {
        final int flags = ByteConversions.toUnsigned(data[9]);
        final boolean version3 = (flags & 0x4) != 0;
        final boolean version2 = (flags & 0x2) != 0;
        final boolean version1 = (flags & 0x1) != 0;

        // Bits are tested from the highest down: flags 0x06 give VERSION_3, 0x03 give VERSION_2,
        // and 0x00 gives INVALID.
        if (version3) return ProtocolVersion.VERSION_3;
        if (version2) return ProtocolVersion.VERSION_2;
        if (version1) return ProtocolVersion.VERSION_1;
        return ProtocolVersion.INVALID;
    }

    public boolean hasValidHeader() {
        // The length test runs after the header reads, so an array shorter than three bytes throws
        // instead of returning false.
        return data[0] == 0
                && ByteConversions.toUnsigned(data[1]) == 1
                && ByteConversions.toUnsigned(data[2]) == 1
                && data.length > 12;
    }
}

/*
 * Wraps bytes received from the lock and classifies them by header. A first byte of 255 marks a
 * broadcast, and leading bytes 0 then 3 mark an acknowledgement.
 */
package com.ixvobex.smartphone_key.ble.model;

import com.ixvobex.smartphone_key.util.ByteConversions;

/** Encloses a response packet */
public class ResponsePacket extends Packet {
    /**
     * Shares the given packet's byte array instead of copying it, so subclass wrappers read the
     * same bytes.
     */
    ResponsePacket(ResponsePacket packet) {
        super(packet);
    }

    public ResponsePacket(byte[] data) {
        super(data);
    }

    public boolean isAck() {
        // Needs at least two bytes, or the index throws.
        return ByteConversions.toUnsigned(data[0]) == 0 && ByteConversions.toUnsigned(data[1]) == 3;
    }

    public boolean isBroadcast() {
        return ByteConversions.toUnsigned(data[0]) == 255;
    }
}

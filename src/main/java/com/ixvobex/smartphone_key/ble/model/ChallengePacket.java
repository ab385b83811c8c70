package com.ixvobex.smartphone_key.ble.model;

import com.ixvobex.smartphone_key.util.ByteConversions;

/** Represents a challenge packet from the lock */
@SuppressWarnings("WeakerAccess")
public final class ChallengePacket extends ResponsePacket {
    public ChallengePacket(ResponsePacket packet) {
        super(packet);
    }

    /**
     * The sequence byte overlaps the token range, which starts at offset 3.
     */
    public byte getSequence() {
        return getData()[5];
    }

    public byte getFlags() {
        return getData()[6];
    }

    /**
     * Copies 16 bytes starting at offset 3, so data must hold at least 19 bytes or arraycopy
     * throws.
     */
    public byte[] getToken() {
        final byte[] token = new byte[16];
        System.arraycopy(data, 3, token, 0, 16);
        return token;
    }

    /** Check if the packet is a challenge */
    public boolean isChallenge() {
        // The header bytes are read before the length check, so a packet shorter than 3 bytes
        // throws instead of returning false.
        return data[0] == 0
                && ByteConversions.toUnsigned(data[1]) == 1
                && ByteConversions.toUnsigned(data[2]) == 2
                && data.length >= 8;
    }

    /** Check if the packet is a response */
    public boolean isResponse() {
        return data[0] == 0
                && ByteConversions.toUnsigned(data[1]) == 2
                && ByteConversions.toUnsigned(data[2]) == 0
                && data.length >= 8;
    }
}

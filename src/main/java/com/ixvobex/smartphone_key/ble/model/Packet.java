package com.ixvobex.smartphone_key.ble.model;

import com.ixvobex.smartphone_key.util.ByteConversions;

/** Base class for packets which all packets inherit */
public abstract class Packet {
    /**
     * Subclasses built from another packet share this same array, so any change is visible through
     * every wrapper.
     */
    final byte[] data;

    Packet(ResponsePacket packet) {
        data = packet.getData();
    }

    Packet(byte[] data) {
        this.data = data;
    }

    /** Calculate the CRC checksum of the packet, start with given initial value */
    public int crc16(int crc) {
        // Skips byte 0 and the trailing two checksum bytes; the caller supplies the initial value.
        for (int i = 1; i < data.length - 2; i++) {
            crc = crc ^ ByteConversions.toUnsigned(data[i]);
            for (int j = 0; j < 8; j++) {
                boolean c15 = (crc & 0x1) == 1;
                crc >>= 1;
                if (c15) {
                    // reflected CRC-16-CCITT polynomial
                    crc ^= 0x8408;
                }
            }
        }
        // The final XOR inverts the result and masks it to 16 bits.
        return ((crc ^ 0xFFFF) & 0xFFFF);
    }

    public boolean sameDataAs(byte[] buffer) {
        // Compares references only, not contents.
        return data == buffer;
    }

    byte[] getData() {
        return data;
    }

    public String toHex() {
        return ByteConversions.toHex(data);
    }

    /** Check if checksum is equal to computed checksum. */
    public boolean checkCrc(int crc) {
        // The checksum is stored little-endian in the last two bytes; for example bytes 0x34 0x12
        // give 0x1234.
        return crc == (ByteConversions.toUnsigned(data[data.length - 1]) << 8)
                + ByteConversions.toUnsigned(data[data.length - 2]);
    }

    /** Check if packet has minimum data length */
    public boolean hasData() {
        return this.data != null && this.data.length > 0;
    }
}

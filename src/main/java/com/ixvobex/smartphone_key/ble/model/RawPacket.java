package com.ixvobex.smartphone_key.ble.model;

/** Raw packet received from the lock */
public class RawPacket extends Packet {
    /**
     * Wraps the bytes without any header or length validation.
     */
    public RawPacket(byte[] data) {
        super(data);
    }
}

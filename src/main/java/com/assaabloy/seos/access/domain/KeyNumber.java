package com.assaabloy.seos.access.domain;

/**
 * The number of a key within an ADF's keyset, sent as the key reference P2.
 */
public enum KeyNumber {
    KEY_0;

    /**
     * The ordinal is the wire value, so reordering or inserting constants changes the key
     * references sent.
     */
    public byte value() {
        return (byte) ordinal();
    }
}

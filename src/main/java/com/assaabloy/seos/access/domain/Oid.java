package com.assaabloy.seos.access.domain;

import java.util.Arrays;

/**
 * An object identifier (tag 06); the name of an ADF in the Seos applet.
 */
public final class Oid extends SeosObject {
    public static final SeosTag TAG = new SeosTag(0x06);

    public Oid(byte[] encoded) {
        super(TAG, encoded);
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Oid && Arrays.equals(((Oid) other).seosData(), seosData());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(seosData());
    }

    /** Dotted form: the first byte holds the first two arcs, then base-128 arcs. */
    @Override
    public String toString() {
        byte[] data = seosData();
        if (data.length == 0) {
            return "";
        }
        int first = data[0] & 0xFF;
        StringBuilder text = new StringBuilder().append(Math.min(first / 40, 2)).append('.').append(first - 40 * Math.min(first / 40, 2));
        long arc = 0;
        for (int i = 1; i < data.length; i++) {
            arc = arc << 7 | data[i] & 0x7F;
            if ((data[i] & 0x80) == 0) {
                text.append('.').append(arc);
                arc = 0;
            }
        }
        return text.toString();
    }
}

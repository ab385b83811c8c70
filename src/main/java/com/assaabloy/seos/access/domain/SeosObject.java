package com.assaabloy.seos.access.domain;

import com.assaabloy.seos.access.internal.util.ArrayUtils;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.assaabloy.seos.access.internal.util.HexUtils;

/**
 * A TLV object read from or written to the Seos applet.
 */
public abstract class SeosObject {
    private final SeosTag tag;
    private final byte[] data;

    protected SeosObject(SeosTag tag, byte[] data) {
        this.tag = tag;
        // Copied in here and out in seosData, so callers cannot change the held value.
        this.data = ArrayUtils.copy(data);
    }

    public SeosTag seosTag() {
        return tag;
    }

    public byte[] seosData() {
        return ArrayUtils.copy(data);
    }

    /** Tag, BER length (short form below 128, else 81/82/83 and the length bytes) and value. */
    public byte[] toBytes() {
        // Tag bytes first, in the shortest form SeosTag gives.
        FluentOutputStream out = new FluentOutputStream().write(tag.toBytes());
        if (data.length < 0x80) {
            out.write((byte) data.length);
        } else {
            // Fewest length bytes that fit: 200 gives 81 C8, 300 gives 82 01 2C.
            out.writeLength(data.length, data.length <= 0xFF ? 1 : data.length <= 0xFFFF ? 2 : 3);
        }
        return out.write(data).toByteArray();
    }

    @Override
    public String toString() {
        return tag + ":" + HexUtils.toHex(data);
    }
}

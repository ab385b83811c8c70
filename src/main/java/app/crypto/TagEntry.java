/*
 * Pairs a TagList.TagType with a byte value and encodes the pair as one TLV data object. The value
 * passes through ArrayUtils.copy when stored and when read back. toBytes and encoded give the same
 * encoding, and toString shows the type followed by the value in hex.
 */
package app.crypto;

import com.assaabloy.seos.access.domain.DataObject;
import com.assaabloy.seos.access.domain.SeosTag;
import com.assaabloy.seos.access.internal.util.ArrayUtils;
import com.assaabloy.seos.access.internal.util.HexUtils;

/**
 * One secure-messaging data object of a {@link TagList}.
 */
public class TagEntry {
    private final TagList.TagType type;
    private final byte[] value;

    public TagEntry(TagList.TagType type, byte[] value) {
        this.type = type;
        this.value = ArrayUtils.copy(value);
    }

    public static TagEntry of(TagList.TagType type, byte[] value) {
        return new TagEntry(type, value);
    }

    public static TagEntry empty(TagList.TagType type) {
        return new TagEntry(type, new byte[0]);
    }

    public TagList.TagType getType() {
        return type;
    }

    public byte[] value() {
        return ArrayUtils.copy(value);
    }

    public byte[] toBytes() {
        // Masking with 0xFF keeps a negative byte code from becoming a negative tag; for example,
        // -121 becomes tag 0x87 (135).
        return new DataObject(new SeosTag(type.getCode() & 0xFF), value).toBytes();
    }

    public byte[] encoded() {
        return toBytes();
    }

    @Override
    public String toString() {
        return type + "=" + HexUtils.toHex(value);
    }
}

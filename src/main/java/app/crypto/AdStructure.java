/*
 * Holds one advertising structure's type byte and value bytes; AdvertisementParser reads these
 * from a PacketInputStream and switches on the type.
 */
package app.crypto;

import com.assaabloy.mobilekeys.common.tools.ArrayUtils;

public class AdStructure {
    private final byte type;
    private final byte[] value;

    public AdStructure(byte type, byte[] content) {
        this.type = type;
        this.value = ArrayUtils.copy(content);
    }

    public byte getType() {
        return type;
    }

    public byte[] getValue() {
        return ArrayUtils.copy(value);
    }
}

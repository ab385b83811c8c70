package app.crypto;

import java.io.ByteArrayInputStream;

public class PacketInputStream extends ByteArrayInputStream {
    public PacketInputStream(byte[] source) {
        super(source);
    }

    public AdStructure readObject() {
        // The length byte counts the type byte that follows it
        int type1 = read();
        if (type1 > 0) {
            int type2 = read();
            byte[] payload1 = new byte[type1 - 1];
            if (type2 < 0 || payload1.length > 0 && read(payload1, 0, payload1.length) < payload1.length)
                return null;
            return new AdStructure((byte) type2, payload1);
        }
        return null;
    }
}

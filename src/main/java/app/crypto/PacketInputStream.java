/*
 * Reads length-type-value structures from a byte array one at a time. It returns null at end of
 * data, on a zero length, or when the value is cut short.
 */
package app.crypto;

import java.io.ByteArrayInputStream;

public class PacketInputStream extends ByteArrayInputStream {
    public PacketInputStream(byte[] source) {
        super(source);
    }

    public AdStructure readObject() {
        // The length byte counts the type byte that follows it
        int length = read();
        if (length > 0) {
            int type = read();
            // Example: a length of 3 gives one type byte followed by a 2-byte value.
            byte[] value = new byte[length - 1];
            if (type < 0 || value.length > 0 && read(value, 0, value.length) < value.length)
                return null;
            return new AdStructure((byte) type, value);
        }
        return null;
    }
}

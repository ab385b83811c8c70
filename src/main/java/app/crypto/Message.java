package app.crypto;

/**
 * One BLE frame: a header byte (the type in the top three bits, the count of frames still to come in the low five)
 * followed by the data.
 */
public class Message {

    public enum Type {
        DATA(0), SINGLE(1), FIRST(2), MIDDLE(3), LAST(4), EOT(7);

        private final int code;

        Type(int code) {
            this.code = code;
        }

        public static Type fromByte(byte header) {
            // The mask undoes sign extension of the byte. For 0x82 (-126), -126 >> 5 = -4, and -4
            // & 7 = 4, which is LAST.
            int code = (header >> 5) & 0x07;
            for (Type type : values()) {
                if (type.code == code) {
                    return type;
                }
            }
            // Codes 5 and 6 have no type and are rejected.
            throw new IllegalArgumentException("frame type " + code);
        }
    }

    private final Type type;
    private final int count;
    private final byte[] payload;

    public Message(Type type, int count, byte[] payload) {
        this.type = type;
        this.count = count;
        // A null payload becomes empty, so getBytes always has at least the header.
        this.payload = payload == null ? new byte[0] : payload;
    }

    public Type getType() {
        return type;
    }

    public byte[] getPayload() {
        // This is the internal array, not a copy.
        return payload;
    }

    public boolean isEot() {
        return type == Type.EOT;
    }

    /** @return the frame to send: the header byte, then the data */
    public byte[] getBytes() {
        byte[] bytes = new byte[payload.length + 1];
        // Only the low five bits of count fit, so 33 is sent as 1. LAST with count 2 gives (4 <<
        // 5) | 2 = 0x82.
        bytes[0] = (byte) ((type.code << 5) | (count & 0x1F));
        System.arraycopy(payload, 0, bytes, 1, payload.length);
        return bytes;
    }
}

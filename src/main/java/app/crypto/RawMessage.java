package app.crypto;

import java.util.Arrays;

/**
 * An unfragmented message: a header byte and its payload.
 */
public class RawMessage {
    private final byte header;
    private byte[] payload;

    public RawMessage(byte[] data) {
        // An empty array gives header 0 and an empty payload. A single byte gives an empty
        // payload.
        header = data.length > 0 ? data[0] : 0;
        // A copy, so later changes to data do not reach the payload.
        payload = data.length > 1 ? Arrays.copyOfRange(data, 1, data.length) : new byte[0];
    }

    public byte getHeader() {
        return header;
    }

    public byte[] getPayload() {
        return payload;
    }

    /** Appends the extra bytes to the payload. */
    public void encode(byte[] extra) {
        // Builds a new array, so arrays returned earlier by getPayload keep their old contents.
        // {1, 2} plus {3} gives {1, 2, 3}.
        byte[] joined = Arrays.copyOf(payload, payload.length + extra.length);
        System.arraycopy(extra, 0, joined, payload.length, extra.length);
        payload = joined;
    }
}

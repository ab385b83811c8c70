package app.crypto;

import java.util.Arrays;

/**
 * Stand-in for the card runtime's applet identifier (an AID of 5 to 16 bytes), which the app's sources do not hold.
 */
public final class AppletId {
    private final byte[] aid;

    public AppletId(byte[] data, short offset, byte length) {
        this.aid = Arrays.copyOfRange(data, offset, offset + length);
    }

    public byte[] toBytes() {
        return aid.clone();
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof AppletId && Arrays.equals(aid, ((AppletId) other).aid);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(aid);
    }
}

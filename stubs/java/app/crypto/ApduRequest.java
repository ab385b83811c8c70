package app.crypto;

import java.util.Arrays;

/**
 * Stand-in for the card runtime's command APDU (CLA INS P1 P2 [Lc data] [Le]), which the app's sources do not hold.
 */
public final class ApduRequest implements CryptoOps {
    private final byte[] apdu;
    private final byte[] data;
    private final int ne;

    public ApduRequest(byte[] apdu) {
        this.apdu = apdu.clone();
        int lc = apdu.length > 5 ? apdu[4] & 0xFF : 0;
        this.data = Arrays.copyOfRange(apdu, Math.min(5, apdu.length), Math.min(5, apdu.length) + lc);
        this.ne = apdu.length == 5 ? apdu[4] & 0xFF : apdu.length > 5 + lc ? apdu[5 + lc] & 0xFF : 0;
    }

    /** The expected response length (Le). */
    @Override
    public int readInt() {
        return ne;
    }

    /** The class byte. */
    @Override
    public byte readByte() {
        return apdu[0];
    }

    /** The command data. */
    @Override
    public byte[] readBytes() {
        return data.clone();
    }

    /** P1. */
    @Override
    public byte readFlagByte() {
        return apdu[2];
    }

    /** The instruction byte. */
    @Override
    public byte readTagByte() {
        return apdu[1];
    }

    /** The length of the command data (Lc). */
    @Override
    public short readShort() {
        return (short) data.length;
    }

    /** P2. */
    @Override
    public byte readLastByte() {
        return apdu[3];
    }
}

package app.crypto;

/**
 * Packet and raw transfers over a Key; any of them may fail with CodeException.
 */
public interface ApduChannel extends Key {
    short readPacket(final byte[] p0, final short p1) throws CodeException;

    void writePacket(final byte[] p0, final short p1, final short p2) throws CodeException;

    short readIn(final byte[] p0, final short p1) throws CodeException;

    void writeOut(final byte[] p0, final short p1, final short p2) throws CodeException;
}

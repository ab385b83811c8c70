package app.crypto;

/**
 * Packet and raw transfers over a Key; any of them may fail with CodeException.
 */
public interface ApduChannel extends Key {
    short readPacket(final byte[] data, final short offset) throws CodeException;

    void writePacket(final byte[] data, final short offset, final short length) throws CodeException;

    short readIn(final byte[] data, final short offset) throws CodeException;

    void writeOut(final byte[] data, final short offset, final short length) throws CodeException;
}

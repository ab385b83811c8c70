package app.crypto;

/**
 * Byte-level access to an APDU exchange; every offset and length is a short, so buffers beyond
 * 32767 bytes cannot be addressed through it.
 */
public interface ApduBuffer {
    short readShortAt(byte[] buffer, short offset) throws CardException;

    void sendWord(short word) throws CardException;

    void setResponseLength(short length);

    short readLength(byte[] buffer, short offset) throws CardException;

    void writeBytes(byte[] buffer, short offset, short length) throws CardException;

    void writeBlock(byte[] buffer, short offset, short length) throws CardException;

    short getStatus() throws CardException;

    void readBlock(byte[] buffer, short offset, short length) throws CardException;

    short readTag(byte[] buffer, short offset) throws CardException;

    short readOffset(byte[] buffer, short offset) throws CardException;

    void fillBuffer(byte[] buffer, short offset, short length) throws CardException;

    void flushBuffer(byte[] buffer, short offset, short length) throws CardException;

    /**
     * Takes three shorts as header fields; their meaning is left to the implementation.
     */
    void setHeader(short first, short second, short third) throws CardException;

    short readCount(byte[] buffer, short offset) throws CardException;
}

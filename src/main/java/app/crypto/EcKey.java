package app.crypto;

/**
 * Byte-level access to an APDU exchange; every offset and length is a short, so buffers beyond
 * 32767 bytes cannot be addressed through it.
 */
public interface EcKey {
    short readShortAt(byte[] buffer, short offset) throws CodeException;

    void sendWord(short word) throws CodeException;

    void setResponseLength(short length);

    short readLength(byte[] buffer, short offset) throws CodeException;

    void writeBytes(byte[] buffer, short offset, short length) throws CodeException;

    void writeBlock(byte[] buffer, short offset, short length) throws CodeException;

    short getStatus() throws CodeException;

    void readBlock(byte[] buffer, short offset, short length) throws CodeException;

    short readTag(byte[] buffer, short offset) throws CodeException;

    short readOffset(byte[] buffer, short offset) throws CodeException;

    void fillBuffer(byte[] buffer, short offset, short length) throws CodeException;

    void flushBuffer(byte[] buffer, short offset, short length) throws CodeException;

    /**
     * Takes three shorts as header fields; their meaning is left to the implementation.
     */
    void setHeader(short first, short second, short third) throws CodeException;

    short readCount(byte[] buffer, short offset) throws CodeException;
}

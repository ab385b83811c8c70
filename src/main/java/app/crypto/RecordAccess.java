package app.crypto;

public interface RecordAccess extends CardChannel {
    void writeData(final byte[] data, final short offset, final short length) throws CryptoException;
    short readData(final byte[] data, final short offset) throws CryptoException;
    void updateData(final byte[] data, final short offset, final short length) throws CryptoException;
    void processData(final byte[] data, final short offset, final short length) throws CryptoException;
    short readRecord(final byte[] data, final short offset) throws CryptoException;
    void writeRecord(final byte[] data, final short offset, final short length) throws CryptoException;
    short getRecordLength(final byte[] data, final short offset) throws CryptoException;
    short readStatus(final byte[] data, final short offset) throws CryptoException;
    void updateRecord(final byte[] data, final short offset, final short length) throws CryptoException;
    short getStatusCode(final byte[] data, final short offset) throws CryptoException;
}

/*
 * Declares byte-buffer operations that read, write, update and process data and records, read
 * status and record lengths, on top of KeyParams. Each takes a caller's array and a start offset,
 * the write-style methods also take a length, the read-style methods return a short, and every
 * method may throw CodeException.
 */
package app.crypto;

public interface RecordAccess extends KeyParams {
    void writeData(final byte[] data, final short offset, final short length) throws CodeException;
    short readData(final byte[] data, final short offset) throws CodeException;
    void updateData(final byte[] data, final short offset, final short length) throws CodeException;
    void processData(final byte[] data, final short offset, final short length) throws CodeException;
    short readRecord(final byte[] data, final short offset) throws CodeException;
    void writeRecord(final byte[] data, final short offset, final short length) throws CodeException;
    short getRecordLength(final byte[] data, final short offset) throws CodeException;
    short readStatus(final byte[] data, final short offset) throws CodeException;
    void updateRecord(final byte[] data, final short offset, final short length) throws CodeException;
    short getStatusCode(final byte[] data, final short offset) throws CodeException;
}

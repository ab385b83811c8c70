/*
 * Key contract for writing a length-given byte segment and reading a short from a buffer, failing
 * with CodeException.
 */
package app.crypto;

public interface SegmentChannel extends Key {

    short readShort(byte[] buf, short offset) throws CodeException;

    void writeSegment(byte[] buf, short offset, short len) throws CodeException;

}

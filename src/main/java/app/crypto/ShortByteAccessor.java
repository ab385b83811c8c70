/*
 * A Key that reads one byte from, or writes a block into, a caller buffer at a short offset.
 */
package app.crypto;

public interface ShortByteAccessor extends Key {
    public abstract byte readByte(byte[] buffer, short offset) throws CodeException;

    public abstract void writeBlock(byte[] buffer, short offset) throws CodeException, NullPointerException, ArrayIndexOutOfBoundsException;
}

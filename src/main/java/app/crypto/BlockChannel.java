/*
 * Key contract for loading key bytes from a buffer and copying them back out, failing with
 * CodeException.
 */
package app.crypto;

public interface BlockChannel extends Key {

    void writeBlock(byte[] buf, short offset) throws CodeException, NullPointerException,
            ArrayIndexOutOfBoundsException;

    byte readByte(byte[] buf, short offset) throws CodeException;

}

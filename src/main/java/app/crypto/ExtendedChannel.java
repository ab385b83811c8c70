/*
 * KeyParams contract adding a buffer-to-short operation and a ranged byte write, both failing with
 * CodeException.
 */
package app.crypto;

public interface ExtendedChannel extends KeyParams {

    short processShort(byte[] buf, short offset) throws CodeException;

    void writeBytes(byte[] buf, short offset, short len) throws CodeException;

}

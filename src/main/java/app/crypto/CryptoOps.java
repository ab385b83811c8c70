/*
 * Methods for reading int, byte, byte-array and short values.
 */
package app.crypto;

public interface CryptoOps {

    int readInt();

    byte readByte();

    byte[] readBytes();

    byte readFlagByte();

    byte readTagByte();

    short readShort();

    byte readLastByte();
}

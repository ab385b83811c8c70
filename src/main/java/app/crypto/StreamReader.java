/*
 * Interface for reading shorts, bytes and boolean flags, plus close.
 */
package app.crypto;

public interface StreamReader {
    short readShort();

    byte readByte();

    boolean readFlag();

    void close();
}

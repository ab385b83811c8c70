/*
 * Storage the connection relies on: it is wiped, read for the initial vault state, and sent the
 * page chunks on close.
 */
package app.crypto;

public interface ConnectionBackend {

    void wipeData();
    KeyBundle readState();
    boolean flushChunks(byte[][] chunks);

}

/*
 * Declares access to a big-number store, a point store, one stored byte value, and transaction
 * begin, commit, abort and depth.
 */
package app.crypto;

public interface ParamStorage {
    BigNumberStore getBigNumberStore();

    byte getByteValue();

    SecureBuffers getPointStore();

    void beginTransaction();

    void releaseBigNumberStore();

    void abortTransaction();

    byte getTransactionDepth();

    void commitTransaction();

    void setByteValue(byte input);
}

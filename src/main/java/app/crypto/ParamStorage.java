package app.crypto;

/**
 * The shown code defines only these signatures and no further contract.
 */
public interface ParamStorage {
    BigNumberStore getBigNumberStore();

    byte getByteValue();

    SecureBuffers getPointStore();

    void clearValueA();

    void setFlagB();

    void setFlagC();

    byte getStatusByte();

    void clearValueB();

    void setByteValue(byte input);
}

/*
 * Lists the block ciphers that sessions support, each with the applet's algorithm id and its block
 * and key sizes in bytes; SelectionResult maps a reported id back through fromId.
 */
package com.assaabloy.seos.access.crypto;

import com.assaabloy.seos.access.util.SeosException;

/**
 * Block ciphers of Seos sessions, with the identifier the applet reports in its algorithm info.
 */
public enum EncryptionAlgorithm {
    AES_128((byte) 0x09, 16, 16);

    private final byte algorithmId;
    private final int blockSize;
    private final int keySize;

    EncryptionAlgorithm(byte algorithmId, int blockSize, int keySize) {
        this.algorithmId = algorithmId;
        this.blockSize = blockSize;
        this.keySize = keySize;
    }

    /**
     * Searches the constants one by one; an unknown id, which is any id but 09, throws
     * SeosException rather than returning null.
     */
    public static EncryptionAlgorithm fromId(byte id) {
        for (EncryptionAlgorithm algorithm : values()) {
            if (algorithm.algorithmId == id) {
                return algorithm;
            }
        }
        throw new SeosException("Encryption algorithm not supported: " + id);
    }

    public byte algorithmId() {
        return algorithmId;
    }

    public int blockSize() {
        return blockSize;
    }

    public int keySize() {
        return keySize;
    }
}

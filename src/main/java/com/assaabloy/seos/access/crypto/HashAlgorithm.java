package com.assaabloy.seos.access.crypto;

import com.assaabloy.seos.access.util.SeosException;

/**
 * Hashes of the Seos session-key derivation, with the identifier the applet reports in its algorithm info.
 */
public enum HashAlgorithm {
    SHA_1((byte) 0x06),
    SHA_256((byte) 0x07);

    private final byte algorithmId;

    HashAlgorithm(byte algorithmId) {
        this.algorithmId = algorithmId;
    }

    public static HashAlgorithm fromId(byte id) {
        for (HashAlgorithm algorithm : values()) {
            if (algorithm.algorithmId == id) {
                return algorithm;
            }
        }
        // Unknown ids throw; the message shows the id as a signed decimal.
        throw new SeosException("Hash algorithm not supported: " + id);
    }

    public byte algorithmId() {
        return algorithmId;
    }
}

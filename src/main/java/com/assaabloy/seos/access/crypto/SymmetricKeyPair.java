/*
 * Pairs an encryption key with a MAC key; encryptionAlgorithm reads the encryption key only, so
 * the MAC key's algorithm is never checked against it.
 */
package com.assaabloy.seos.access.crypto;

/**
 * An encryption key and a MAC key used together.
 */
public final class SymmetricKeyPair {
    private final SymmetricKey encryptionKey;
    private final SymmetricKey macKey;

    public SymmetricKeyPair(SymmetricKey encryptionKey, SymmetricKey macKey) {
        this.encryptionKey = encryptionKey;
        this.macKey = macKey;
    }

    public SymmetricKey encryptionKey() {
        return encryptionKey;
    }

    public SymmetricKey macKey() {
        return macKey;
    }

    public EncryptionAlgorithm encryptionAlgorithm() {
        return encryptionKey.algorithm();
    }
}

package com.assaabloy.seos.access.crypto;

import com.assaabloy.seos.access.internal.util.ArrayUtils;

/**
 * What an authentication leaves for secure messaging: the cipher, the keys and the send sequence counter (the
 * initial MAC chaining block).
 */
public final class SessionEstablishmentResult {
    private final EncryptionAlgorithm encryptionAlgorithm;
    private final KeyDerivationResult derivationResult;
    private final byte[] sendSequenceCounter;

    public SessionEstablishmentResult(EncryptionAlgorithm encryptionAlgorithm, KeyDerivationResult derivationResult,
                                      byte[] sendSequenceCounter) {
        this.encryptionAlgorithm = encryptionAlgorithm;
        this.derivationResult = derivationResult;
        this.sendSequenceCounter = ArrayUtils.copy(sendSequenceCounter);
    }

    public EncryptionAlgorithm encryptionAlgorithm() {
        return encryptionAlgorithm;
    }

    /**
     * Holds the session keys and, when present, the key-encryption keys.
     */
    public KeyDerivationResult derivationResult() {
        return derivationResult;
    }

    public byte[] sendSequenceCounter() {
        return ArrayUtils.copy(sendSequenceCounter);
    }
}

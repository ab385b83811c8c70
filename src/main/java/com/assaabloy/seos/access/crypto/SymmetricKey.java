package com.assaabloy.seos.access.crypto;

/**
 * A secret key of a block cipher: CBC encryption (optionally with ISO 7816-4 padding) and CMAC.
 */
public interface SymmetricKey {
    EncryptionAlgorithm algorithm();

    /**
     * pad selects ISO 7816-4 padding; without it, the data must fill whole blocks.
     */
    byte[] encrypt(byte[] data, byte[] iv, boolean pad);

    byte[] decrypt(byte[] data, byte[] iv, boolean pad);

    byte[] cmac(byte[] data);
}

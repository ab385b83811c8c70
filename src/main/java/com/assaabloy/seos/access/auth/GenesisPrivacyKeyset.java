package com.assaabloy.seos.access.auth;

import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.SymmetricKeyBc;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.domain.KeyNumber;

/**
 * The default keyset an applet holds before any is personalised (this library's own values: bytes 00..0F for
 * encryption, 10..1F for MAC), key 0.
 */
public final class GenesisPrivacyKeyset implements PrivacyKeyset {
    @Override
    public KeyNumber keyNumber() {
        return KeyNumber.KEY_0;
    }

    @Override
    public SymmetricKeyPair keys() {
        // Builds new key objects on each call.
        return new SymmetricKeyPair(key(0x00), key(0x10));
    }

    private static SymmetricKeyBc key(int first) {
        // keySize is 16 for AES-128, so key(0x10) yields the bytes 10 through 1F.
        byte[] bytes = new byte[EncryptionAlgorithm.AES_128.keySize()];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (first + i);
        }
        return new SymmetricKeyBc(EncryptionAlgorithm.AES_128, bytes);
    }
}

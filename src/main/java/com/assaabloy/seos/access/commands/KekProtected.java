package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.crypto.SymmetricKeyPair;

/**
 * A command carrying key material that the session's key-encryption keys must protect before it is sent.
 */
public interface KekProtected {
    /**
     * Receives the session's key-encryption pair: an encryption key and a MAC key.
     */
    void protect(SymmetricKeyPair kek);
}

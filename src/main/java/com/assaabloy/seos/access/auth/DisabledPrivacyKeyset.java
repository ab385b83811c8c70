package com.assaabloy.seos.access.auth;

import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.domain.KeyNumber;

/**
 * Privacy off: the session selects with the given key reference and runs its commands in the clear.
 */
public final class DisabledPrivacyKeyset implements PrivacyKeyset {
    private final KeyNumber keyNumber;

    public DisabledPrivacyKeyset(KeyNumber keyNumber) {
        this.keyNumber = keyNumber;
    }

    @Override
    public KeyNumber keyNumber() {
        return keyNumber;
    }

    @Override
    public SymmetricKeyPair keys() {
        // Null marks a session that skips authentication and secure messaging.
        return null;
    }
}

package com.assaabloy.seos.access.auth;

import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.domain.KeyNumber;

/**
 * The keys a session authenticates with right after selection, opening secure messaging; none when privacy is off.
 */
public interface PrivacyKeyset {
    /**
     * Used even with privacy off, where keys() returns null.
     */
    KeyNumber keyNumber();

    /** The authentication keys, or null for a session without authentication. */
    SymmetricKeyPair keys();
}

/*
 * Static helpers that build a SecureSessionHandler backed by SecureMessaging. One path uses an
 * established session's algorithm, four derived keys and send sequence counter; the other uses the
 * two algorithms and a SessionSeed. The private constructor blocks instances.
 */
package app.crypto;

import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.HashAlgorithm;
import com.assaabloy.seos.access.crypto.SessionEstablishmentResult;

public final class SessionStateFactory {
    private SessionStateFactory() {
    }

    public static SecureSessionHandler fromEstablishment(SessionEstablishmentResult establishment) {
        // Arguments are positional: encryption key, MAC key, KEK encryption key, KEK MAC key, then
        // the counter, so reordering them swaps keys.
        return new SecureMessaging(
                establishment.encryptionAlgorithm(),
                establishment.derivationResult().encryptionKey(),
                establishment.derivationResult().macKey(),
                establishment.derivationResult().kekEncryptionKey(),
                establishment.derivationResult().kekMacKey(),
                establishment.sendSequenceCounter()
        );
    }

    public static SecureSessionHandler create(EncryptionAlgorithm encryptionAlgorithm, HashAlgorithm hashAlgorithm, SessionSeed sessionSeed) {
        return SecureMessaging.create(encryptionAlgorithm, hashAlgorithm, sessionSeed);
    }
}

/*
 * Supplies Bouncy Castle key-generation and cipher parameters, and can be initialized with cipher
 * parameters.
 */
package app.crypto;

import java.security.SecureRandom;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.KeyGenerationParameters;

public interface KeyParamsSource {
    /**
     * The caller supplies the random source used for key generation.
     */
    KeyGenerationParameters createKeyGenParams(SecureRandom rnd);

    CipherParameters createCipherParameters();

    void initialize(CipherParameters params);
}

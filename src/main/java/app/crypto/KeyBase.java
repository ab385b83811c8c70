package app.crypto;

import java.security.SecureRandom;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.KeyGenerationParameters;

/**
 * Base of the key objects that CipherFactory.createCipher builds: the algorithm id and key size in bits, and the
 * Bouncy Castle parameters the key stands for. getKeyParameters fails with reason 2 while the key is not set.
 */
public abstract class KeyBase implements Key {
    /**
     * The size in bits passed to key generation.
     */
    protected short keyBits;
    /**
     * The algorithm type id, for example 6 for the RSA CRT private key.
     */
    protected byte algorithmId;

    public abstract void setKey(CipherParameters params);

    public abstract KeyGenerationParameters generateKeyParameters(SecureRandom random);

    /**
     * Throws with reason 2 while the key is not fully set.
     */
    public abstract CipherParameters getKeyParameters() throws CodeException;

    /**
     * Clears every part, so isInitialized is false until the key is set again.
     */
    public abstract void resetState();
}

/*
 * Holds DSA domain parameters P, Q and G for the card's key objects, filled either from a Bouncy
 * Castle key or left empty to be set later. Subclasses add the public or private value and build
 * on getKeyParameters, which turns the stored bytes back into Bouncy Castle parameters.
 */
package app.crypto;

import java.security.SecureRandom;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.KeyGenerationParameters;
import org.bouncycastle.crypto.params.DSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.DSAKeyParameters;
import org.bouncycastle.crypto.params.DSAParameters;
import org.bouncycastle.util.BigIntegers;

/**
 * Base of the DSA keys (type 7 public, 8 private): the domain parameters P, Q and G.
 */
public abstract class DsaKey extends KeyBase {
    public ByteStore p = new ByteStore();
    public ByteStore q = new ByteStore();
    public ByteStore g = new ByteStore();

    public DsaKey(DSAKeyParameters keyParameters) {
        DSAParameters params = keyParameters.getParameters();
        // Private keys get algorithm id 8 and public ones 7; keyBits is the bit length of P, for
        // example 2048 for a 2048-bit prime.
        this.algorithmId = keyParameters.isPrivate() ? (byte) 8 : (byte) 7;
        this.keyBits = (short) params.getP().bitLength();
        // Stored as unsigned big-endian bytes, without the sign byte BigInteger would add.
        p.loadBytes(BigIntegers.asUnsignedByteArray(params.getP()));
        q.loadBytes(BigIntegers.asUnsignedByteArray(params.getQ()));
        g.loadBytes(BigIntegers.asUnsignedByteArray(params.getG()));
    }

    public DsaKey(byte type, short bits) {
        this.algorithmId = type;
        this.keyBits = bits;
    }

    @Override
    public boolean isInitialized() {
        return p.isInitialized() && q.isInitialized() && g.isInitialized();
    }

    /** The domain parameters as DSAKeyParameters; subclasses add the key value. */
    @Override
    public CipherParameters getKeyParameters() {
        if (!isInitialized()) {
            // An uninitialised key fails with status 2 instead of building parameters from empty
            // stores.
            CodeException.throwStatus((short) 2);
        }
        return new DSAKeyParameters(algorithmId == 8,
                new DSAParameters(p.toBigInteger(), q.toBigInteger(), g.toBigInteger()));
    }

    @Override
    public KeyGenerationParameters generateKeyParameters(SecureRandom random) {
        return new DSAKeyGenerationParameters(random, ((DSAKeyParameters) getKeyParameters()).getParameters());
    }

    @Override
    public void resetState() {
        p.clear();
        q.clear();
        g.clear();
    }
}

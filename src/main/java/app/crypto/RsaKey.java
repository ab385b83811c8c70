/*
 * Holds an RSA public or private key as a modulus and an exponent in two ByteStore fields, and
 * converts them to and from Bouncy Castle RSAKeyParameters. The constructor's isPrivate flag picks
 * the algorithm id and also the private flag of the parameters that getKeyParameters builds. Both
 * fields must be loaded before that call, and resetState clears them.
 */
package app.crypto;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.KeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyParameters;
import org.bouncycastle.util.BigIntegers;

/**
 * RSA key (type 4 public, 5 private): modulus and exponent.
 */
public class RsaKey extends KeyBase {
    private final boolean isPrivate;
    public ByteStore modulus = new ByteStore();
    public ByteStore exponent = new ByteStore();

    public RsaKey(boolean isPrivate, short bits) {
        this.isPrivate = isPrivate;
        this.algorithmId = isPrivate ? (byte) 5 : (byte) 4;
        this.keyBits = bits;
    }

    @Override
    public boolean isInitialized() {
        return modulus.isInitialized() && exponent.isInitialized();
    }

    @Override
    public void setKey(CipherParameters params) {
        RSAKeyParameters key = (RSAKeyParameters) params;
        modulus.loadBytes(BigIntegers.asUnsignedByteArray(key.getModulus()));
        // Both values are stored as unsigned bytes with no leading sign byte.
        exponent.loadBytes(BigIntegers.asUnsignedByteArray(key.getExponent()));
    }

    @Override
    public KeyGenerationParameters generateKeyParameters(SecureRandom random) {
        // Uses the same generation settings as RsaCrtPrivateKey: exponent 65537, certainty 80, and
        // keyBits as the size.
        return new RSAKeyGenerationParameters(BigInteger.valueOf(65537), random, keyBits, 80);
    }

    @Override
    public CipherParameters getKeyParameters() {
        if (!isInitialized()) {
            CodeException.throwStatus((short) 2);
        }
        // isPrivate is passed on, so the parameters record whether the exponent is the public one
        // or the private one.
        return new RSAKeyParameters(isPrivate, modulus.toBigInteger(), exponent.toBigInteger());
    }

    @Override
    public void resetState() {
        modulus.clear();
        exponent.clear();
    }
}

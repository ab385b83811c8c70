/*
 * Holds an RSA private key as five CRT values in ByteStore slots and converts between those slots
 * and Bouncy Castle parameters. setKey fills the slots from an RSAPrivateCrtKeyParameters,
 * getKeyParameters rebuilds one from them, and resetState clears them. All five slots must be
 * loaded before getKeyParameters is called.
 */
package app.crypto;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.KeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAKeyGenerationParameters;
import org.bouncycastle.crypto.params.RSAPrivateCrtKeyParameters;
import org.bouncycastle.util.BigIntegers;

/**
 * RSA private key in CRT form (type 6): P, Q, DP1, DQ1 and PQ (the inverse of Q mod P); the modulus is P times Q.
 */
public class RsaCrtPrivateKey extends KeyBase {
    /**
     * The slots are in the order P, Q, DP, DQ, QInv, and both setKey and getKeyParameters depend
     * on this index order.
     */
    private final ByteStore[] parts = {new ByteStore(), new ByteStore(), new ByteStore(), new ByteStore(), new ByteStore()};

    public RsaCrtPrivateKey(short bits) {
        this.algorithmId = 6;
        this.keyBits = bits;
    }

    @Override
    public boolean isInitialized() {
        for (ByteStore part : parts) {
            if (!part.isInitialized()) {
                return false;
            }
        }
        return true;
    }

    @Override
    public void setKey(CipherParameters params) {
        RSAPrivateCrtKeyParameters key = (RSAPrivateCrtKeyParameters) params;
        // Uses the same order as parts, so values[i] lands in parts[i].
        BigInteger[] values = {key.getP(), key.getQ(), key.getDP(), key.getDQ(), key.getQInv()};
        for (int i = 0; i < parts.length; i++) {
            // asUnsignedByteArray drops the sign byte that BigInteger would add, so a value of 128
            // is stored as one byte, 0x80, not two.
            parts[i].loadBytes(BigIntegers.asUnsignedByteArray(values[i]));
        }
    }

    @Override
    public KeyGenerationParameters generateKeyParameters(SecureRandom random) {
        // Uses public exponent 65537 and certainty 80 for the prime tests, with keyBits from the
        // constructor as the key size.
        return new RSAKeyGenerationParameters(BigInteger.valueOf(65537), random, keyBits, 80);
    }

    @Override
    public CipherParameters getKeyParameters() {
        if (!isInitialized()) {
            // An empty slot is reported through CodeException before any slot is read below.
            CodeException.throwStatus((short) 2);
        }
        BigInteger p = parts[0].toBigInteger();
        BigInteger q = parts[1].toBigInteger();
        // The modulus is rebuilt as P times Q, and the public and private exponents are null
        // because only the CRT values are stored.
        return new RSAPrivateCrtKeyParameters(p.multiply(q), null, null, p, q, parts[2].toBigInteger(),
                parts[3].toBigInteger(), parts[4].toBigInteger());
    }

    @Override
    public void resetState() {
        for (ByteStore part : parts) {
            part.clear();
        }
    }
}

/*
 * Converts a DSA private key between Bouncy Castle DSAPrivateKeyParameters and the byte store X,
 * on top of the domain parameters that DsaKey keeps. setKey loads only X, so the domain parameters
 * must be set through the superclass as well. getKeyParameters joins X with the superclass's
 * domain parameters, and it fails with status 2 until both parts are set.
 */
package app.crypto;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.params.DSAKeyParameters;
import org.bouncycastle.crypto.params.DSAPrivateKeyParameters;
import org.bouncycastle.util.BigIntegers;

/**
 * DSA private key (type 8): the domain parameters and the private value X.
 */
public class DsaPrivateKey extends DsaKey {
    public ByteStore x = new ByteStore();

    public DsaPrivateKey(short bits) {
        super((byte) 8, bits);
    }

    @Override
    public boolean isInitialized() {
        return super.isInitialized() && x.isInitialized();
    }

    @Override
    public CipherParameters getKeyParameters() {
        if (!isInitialized()) {
            CodeException.throwStatus((short) 2);
        }
        return new DSAPrivateKeyParameters(x.toBigInteger(), ((DSAKeyParameters) super.getKeyParameters()).getParameters());
    }

    @Override
    public void setKey(CipherParameters params) {
        // asUnsignedByteArray drops the leading sign byte that BigInteger can add, so X is stored
        // as its magnitude alone.
        x.loadBytes(BigIntegers.asUnsignedByteArray(((DSAPrivateKeyParameters) params).getX()));
    }

    @Override
    public void resetState() {
        super.resetState();
        x.clear();
    }
}

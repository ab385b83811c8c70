/*
 * Converts an EC private key between Bouncy Castle ECPrivateKeyParameters and byte stores. The
 * domain parameters go to the EcDomainStore base and the scalar goes to its own store.
 * getKeyParameters rebuilds the key from both and fails with status 2 until the domain is complete
 * and the scalar is set. resetState clears both parts, so a reset key has to be loaded again
 * before use.
 */
package app.crypto;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;

/**
 * EC private key (type 10 binary field, 12 prime field): the domain parameters and the scalar S. EcdhKeyAgreement is
 * initialised with it.
 */
public class EcPrivateKey extends EcDomainStore implements KeyParams {
    public ByteStore scalar = new ByteStore();

    public EcPrivateKey(byte type, short bits) {
        super(type, bits);
    }

    @Override
    public boolean isInitialized() {
        return isComplete() && scalar.isInitialized();
    }

    @Override
    public void setKey(CipherParameters params) {
        ECPrivateKeyParameters key = (ECPrivateKeyParameters) params;
        loadDomainParams(key.getParameters());
        scalar.setValue(key.getD());
    }

    @Override
    public CipherParameters getKeyParameters() {
        if (!isInitialized()) {
            CodeException.throwStatus((short) 2);
        }
        return new ECPrivateKeyParameters(scalar.toBigInteger(), toDomainParams());
    }

    @Override
    public void resetState() {
        super.resetState();
        scalar.clear();
    }
}

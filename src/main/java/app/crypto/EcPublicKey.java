/*
 * Converts an EC public key between Bouncy Castle ECPublicKeyParameters and byte stores. The
 * domain parameters go to the EcDomainStore base and the point W goes to its own store. To read
 * the key back, the curve is first rebuilt from the stored domain and W is then decoded on it. The
 * domain must therefore be complete before getKeyParameters, which otherwise fails with status 2.
 */
package app.crypto;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;

/**
 * EC public key (type 9 binary field, 11 prime field): the domain parameters and the point W, stored uncompressed.
 */
public class EcPublicKey extends EcDomainStore {
    public ByteStore point = new ByteStore();

    public EcPublicKey(byte type, short bits) {
        super(type, bits);
    }

    @Override
    public boolean isInitialized() {
        return isComplete() && point.isInitialized();
    }

    @Override
    public void setKey(CipherParameters params) {
        ECPublicKeyParameters key = (ECPublicKeyParameters) params;
        loadDomainParams(key.getParameters());
        // getEncoded(false) gives the uncompressed form: the byte 0x04, then X, then Y.
        point.loadBytes(key.getQ().getEncoded(false));
    }

    @Override
    public CipherParameters getKeyParameters() {
        if (!isInitialized()) {
            CodeException.throwStatus((short) 2);
        }
        ECDomainParameters domain = toDomainParams();
        return new ECPublicKeyParameters(domain.getCurve().decodePoint(point.createPadded((byte) 1)), domain);
    }

    @Override
    public void resetState() {
        super.resetState();
        point.clear();
    }
}

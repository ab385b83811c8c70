package app.crypto;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.params.DSAKeyParameters;
import org.bouncycastle.crypto.params.DSAParameters;
import org.bouncycastle.crypto.params.DSAPublicKeyParameters;

public class DsaPublicKeyHolder extends AbstractKeyHolder implements SegmentAccess {
    public ByteStore dsaKeyHolder = new ByteStore();

    public DsaPublicKeyHolder(DSAPublicKeyParameters dsaParameters) {
        super(dsaParameters);
        this.setParameters(dsaParameters);
    }

    public DsaPublicKeyHolder(short keyLength) {
        super((byte)7, keyLength);
    }

    @Override
	public void writeSegment(byte[] buffer, short pos, short length) throws CodeException {
		this.dsaKeyHolder.update(buffer, pos, length);
	}

	@Override
	public boolean isKeyValid() {
		return super.isKeyValid() && this.dsaKeyHolder.isInitialized();
	}

	@Override
	public CipherParameters toCipherParameters() {
		if(!isKeyValid()) {
			CodeException.throwStatus((short) 2);
		}
		
		DSAParameters dsaParams = ((DSAKeyParameters)super.toCipherParameters()).getParameters();
		return new DSAPublicKeyParameters(this.dsaKeyHolder.toBigInteger(), dsaParams);
	}

	@Override
    public void setParameters(CipherParameters cipherParameters) {
        DSAPublicKeyParameters dsaParameters = (DSAPublicKeyParameters)cipherParameters;
        this.dsaKeyHolder.setValue(dsaParameters.getY());
    }

    @Override
    public short readShort(byte[] buffer, short offset) {
        return this.dsaKeyHolder.copyTo(buffer, offset);
    }

    @Override
    public void reset() {
        super.reset();
        this.dsaKeyHolder.clear();
    }
}

/*
 * Holds a DSA public key as its public value y, while the domain parameters live in DsaKey. The
 * key is filled either at once from Bouncy Castle DSAPublicKeyParameters or segment by segment
 * through writeSegment. getKeyParameters rebuilds Bouncy Castle parameters only once both parts
 * report initialized, and resetState empties both.
 */
package app.crypto;

import org.bouncycastle.crypto.CipherParameters;
import org.bouncycastle.crypto.params.DSAKeyParameters;
import org.bouncycastle.crypto.params.DSAParameters;
import org.bouncycastle.crypto.params.DSAPublicKeyParameters;

public class DsaPublicKey extends DsaKey implements SegmentChannel {
    /**
     * Public value y. setKey fills it whole, writeSegment fills it piecewise, and resetState
     * empties it.
     */
    public ByteStore y = new ByteStore();

    public DsaPublicKey(DSAPublicKeyParameters dsaParameters) {
        super(dsaParameters);
        this.setKey(dsaParameters);
    }

    /**
     * Creates a key with an empty y, which must still be written before getKeyParameters will
     * succeed.
     */
    public DsaPublicKey(short keyLength) {
        super((byte)7, keyLength);
    }

    @Override
	public void writeSegment(byte[] buffer, short pos, short length) throws CodeException {
		this.y.update(buffer, pos, length);
	}

	@Override
	public boolean isInitialized() {
		// Both the DsaKey part and y must be set. Either one alone still counts as uninitialized.
		return super.isInitialized() && this.y.isInitialized();
	}

	@Override
	public CipherParameters getKeyParameters() {
		if(!isInitialized()) {
			CodeException.throwStatus((short) 2);
		}
		
		// Reuses the DSAParameters that the superclass builds, so only y comes from this class.
		DSAParameters dsaParams = ((DSAKeyParameters)super.getKeyParameters()).getParameters();
		return new DSAPublicKeyParameters(this.y.toBigInteger(), dsaParams);
	}

	@Override
    public void setKey(CipherParameters cipherParameters) {
        // Any parameters other than DSAPublicKeyParameters fail the cast with ClassCastException.
        // Only y is stored here, and domain parameters are untouched.
        DSAPublicKeyParameters dsaParameters = (DSAPublicKeyParameters)cipherParameters;
        this.y.setValue(dsaParameters.getY());
    }

    @Override
    public short readShort(byte[] buffer, short offset) {
        // Writes y at offset and returns whatever copyTo reports.
        return this.y.copyTo(buffer, offset);
    }

    @Override
    public void resetState() {
        super.resetState();
        this.y.clear();
    }
}

/*
 * Derives an elliptic-curve Diffie-Hellman shared secret with BouncyCastle. The constructor's
 * variant picks plain ECDH or cofactor ECDH, and whether the result is hashed with SHA-1. init
 * must run before transform, because transform reads the stored private key. It uses that key's
 * curve to decode the peer's public point.
 */
package app.crypto;

import org.bouncycastle.crypto.BasicAgreement;
import org.bouncycastle.crypto.agreement.ECDHBasicAgreement;
import org.bouncycastle.crypto.agreement.ECDHCBasicAgreement;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.params.ECPrivateKeyParameters;
import org.bouncycastle.crypto.params.ECPublicKeyParameters;
import org.bouncycastle.util.BigIntegers;

public class EcdhKeyAgreement extends KeyAgreement {
    private byte variant;
    private BasicAgreement agreement;

    private SHA1Digest digest;
    private EcPrivateKey localKey;
    /**
     * When true, transform outputs the raw shared secret without hashing it.
     */
    private boolean plain;

    public EcdhKeyAgreement(final byte variant) {
        this.plain = false;
        this.variant = variant;

        switch (variant) {
            case MODE_ECDH_SHA1:
                this.agreement = new ECDHBasicAgreement();
                break;
            case MODE_ECDHC_SHA1:
                this.agreement = new ECDHCBasicAgreement();
                break;
            case MODE_ECDH_PLAIN:
                this.plain = true;

                this.agreement = new ECDHBasicAgreement();
                break;
            default:
                // An unknown variant is reported with status 3.
                CodeException.throwStatus((short) 3);
                break;
        }
        this.digest = new SHA1Digest();
    }

    @Override
    public void init(final KeyParams keyParameters) throws CodeException {

        // A null key is reported with status 2, and a key that is not an EcPrivateKey with status
        // 1.
        if (keyParameters == null) {
            CodeException.throwStatus((short) 2);
        }

        if (!(keyParameters instanceof EcPrivateKey)) {
            CodeException.throwStatus((short) 1);
        }

        this.agreement.init(((EcPrivateKey)keyParameters).getKeyParameters());
        this.localKey = (EcPrivateKey)keyParameters;
    }

    @Override
    public short transform(final byte[] transport, final short offset, final short length, final byte[] output, final short outoffset) throws CodeException {
        final byte[] data = new byte[length];

        BufferUtil.copyBytes(transport, offset, data, (short)0, length);

        final ECPublicKeyParameters pubKey = new ECPublicKeyParameters(((ECPrivateKeyParameters) this.localKey.getKeyParameters()).getParameters().getCurve().decodePoint(data), ((ECPrivateKeyParameters) this.localKey.getKeyParameters()).getParameters());

        // The secret is written big-endian and left-padded to the field size in bytes, so a
        // 256-bit curve always gives 32 bytes.
        byte[] sharedSecret = BigIntegers.asUnsignedByteArray(this.agreement.getFieldSize(), this.agreement.calculateAgreement(pubKey));

        // Unless plain is set, the secret is replaced by its 20-byte SHA-1 digest. doFinal resets
        // the digest, so it can be used again on the next call.
        if (!this.plain) {
            byte[] sbuf = new byte[Digest.LENGTH_SHA1];

            this.digest.update(sharedSecret, 0, sharedSecret.length);

            this.digest.doFinal(sbuf, 0);

            sharedSecret = sbuf;
        }

        BufferUtil.copyBytes(sharedSecret, (short)0, output, outoffset, (short)sharedSecret.length);

        return (short)sharedSecret.length;
    }

    @Override
    public byte getMode() {
        return this.variant;
    }
}

package app.crypto;

import java.math.BigInteger;
import java.security.SecureRandom;

import org.bouncycastle.asn1.sec.SECNamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.crypto.KeyGenerationParameters;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.crypto.params.ECKeyGenerationParameters;
import org.bouncycastle.crypto.params.ECKeyParameters;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECPoint;

public abstract class EcDomainStore extends KeyBase implements EcKey {
    public ByteStore curveA = new ByteStore();
    public ByteStore curveB = new ByteStore();
    public ByteStore prime = new ByteStore();
    public ByteStore generator = new ByteStore();
    public ByteStore order = new ByteStore();
    public short cofactor;
    /**
     * Kept apart from cofactor so an explicitly set zero can be told from an unset value;
     * getCofactor and isComplete both check it.
     */
    public boolean cofactorSet;
    public short k1Reduction;
    public short k2Reduction;
    public short k3Reduction;

    public EcDomainStore(byte domainId, short bits) {
        this.keyBits = bits;
        this.algorithmId = domainId;
        ECDomainParameters params = getNamedCurveParams(this.algorithmId, this.keyBits);
        this.loadDomainParams(params);
    }

    public EcDomainStore(ECKeyParameters keyParams) {
        boolean isPrivate = keyParams.isPrivate();
        boolean isBinary = keyParams.getParameters().getCurve() instanceof ECCurve.F2m;
        // Private keys get 10 on binary fields and 12 on prime fields, public keys 9 and 11, which
        // are the same id pairs getNamedCurveParams accepts for each field kind.
        byte domainId = isPrivate ? (isBinary ? (byte) 10 : (byte) 12) : (isBinary ? (byte) 9 : (byte) 11);
        this.algorithmId = domainId;
        this.keyBits = (short) keyParams.getParameters().getCurve().getFieldSize();
        this.loadDomainParams(keyParams.getParameters());
    }

    // Prime field sizes map to "secp<size>r1", binary field sizes to "sect<size>r1"
    public static ECDomainParameters getNamedCurveParams(byte domainId, short bits) {
        String curveName;
        // Prime sizes accept only ids 11 or 12 and binary sizes only 9 or 10, so bits 256 with id
        // 11 gives secp256r1 and bits 163 with id 9 gives sect163r1; any other size, or a size
        // paired with the wrong id group, raises status 1.
        switch (bits) {
            case 112:
            case 128:
            case 160:
            case 192:
            case 256:
                if (domainId != 12 & domainId != 11) CodeException.throwStatus((short) 1);
                curveName = "secp" + bits + "r1";
                break;
            case 113:
            case 131:
            case 163:
            case 193:
                if (domainId != 10 & domainId != 9) CodeException.throwStatus((short) 1);
                curveName = "sect" + bits + "r1";
                break;
            default:
                CodeException.throwStatus((short) 1);
                curveName = "";
        }
        X9ECParameters nistParams = SECNamedCurves.getByName(curveName);
        return new ECDomainParameters(nistParams.getCurve(), nistParams.getG(), nistParams.getN(), nistParams.getH(), nistParams.getSeed());
    }

    public static KeyGenerationParameters createKeyGenParams(byte domainId, short bits, SecureRandom random) {
        // Id 5 maps to 11 and so to a prime curve; every other id maps to 9, which only binary
        // sizes accept, so id 5 with 256 bits yields secp256r1 while any other id with 256 bits
        // raises status 1.
        final byte domType = domainId == 5 ? (byte) 11 : (byte) 9;
        return new ECKeyGenerationParameters(getNamedCurveParams(domType, bits), random);
    }

    @Override
    public short getPrime(byte[] data, short offset) throws CodeException {
        return prime.copyTo(data, offset);
    }

    @Override
    public void setReductionExponent(short value) throws CodeException {
        setReductionExponents(value, (short) 0, (short) 0);
    }

    @Override
    public void setCofactor(short value) {
        cofactor = value;
        cofactorSet = true;
    }

    @Override
    public short getCurveB(byte[] data, short offset) throws CodeException {
        return curveB.copyTo(data, offset);
    }

    public boolean isComplete() {
        // A, B, generator, order and a set cofactor are always required; beyond that a prime is
        // needed, or else a nonzero cofactor, in which case the domain is treated as binary.
        return curveA.isInitialized() && curveB.isInitialized() && generator.isInitialized() && order.isInitialized() && cofactorSet && (prime.isInitialized() || cofactor != 0);
    }

    @Override
    public void setCurveB(byte[] data, short offset, short length) throws CodeException {
        curveB.update(data, offset, length);
    }

    @Override
    public void setPrime(byte[] data, short offset, short length) throws CodeException {
        prime.update(data, offset, length);
    }

    @Override
    public short getCofactor() throws CodeException {
        if (!cofactorSet) {
            CodeException.throwStatus((short) 2);
        }
        return cofactor;
    }

    @Override
    public KeyGenerationParameters generateKeyParameters(SecureRandom random) {
        // When every stored part is present the custom domain is used; otherwise the named curve
        // for algorithmId and keyBits, which raises status 1 for an unsupported pair.
        if (isComplete()) {
            return new ECKeyGenerationParameters(toDomainParams(), random);
        }
        return new ECKeyGenerationParameters(getNamedCurveParams(algorithmId, keyBits), random);
    }

    public ECDomainParameters toDomainParams() {
        if (!isComplete()) {
            CodeException.throwStatus((short) 2);
        }
        ECCurve curve;
        // The prime store decides the field kind. For binary curves, keyBits is used as the field
        // degree m, together with the stored reduction exponents.
        if (prime.isInitialized()) {
            curve = new ECCurve.Fp(prime.toBigInteger(), curveA.toBigInteger(), curveB.toBigInteger());
        } else {
            curve = new ECCurve.F2m(keyBits, k1Reduction, k2Reduction, k3Reduction, curveA.toBigInteger(), curveB.toBigInteger(), order.toBigInteger(), BigInteger.valueOf(cofactor));
        }
        // decodePoint parses the padded generator bytes against the curve just built, so the
        // generator must be held in an encoding that this curve accepts.
        final byte[] padded = generator.createPadded((byte) 1);
        final ECPoint point = curve.decodePoint(padded);
        return new ECDomainParameters(curve, point, order.toBigInteger(), BigInteger.valueOf(cofactor));
    }

    public final void loadDomainParams(ECDomainParameters domParams) {
        curveA.setValue(domParams.getCurve().getA().toBigInteger());
        curveB.setValue(domParams.getCurve().getB().toBigInteger());
        generator.loadBytes(domParams.getG().getEncoded(false));
        order.setValue(domParams.getN());
        // The cofactor is stored through setCofactor so that cofactorSet is also raised.
        this.setCofactor(domParams.getH().shortValue());
        if (domParams.getCurve() instanceof ECCurve.Fp) {
            final ECCurve.Fp fp = (ECCurve.Fp) domParams.getCurve();
            prime.setValue(fp.getQ());
        } else {
            final ECCurve.F2m f2m = (ECCurve.F2m) domParams.getCurve();
            this.setReductionExponents((short) f2m.getK1(), (short) f2m.getK2(), (short) f2m.getK3());
        }
    }

    @Override
    public void setGenerator(byte[] data, short offset, short length) throws CodeException {
        generator.update(data, offset, length);
    }

    @Override
    public short getCurveA(byte[] data, short offset) throws CodeException {
        return curveA.copyTo(data, offset);
    }

    @Override
    public short getOrder(byte[] data, short offset) throws CodeException {
        return order.copyTo(data, offset);
    }

    @Override
    public void setOrder(byte[] data, short offset, short length) throws CodeException {
        order.update(data, offset, length);
    }

    @Override
    public void setCurveA(byte[] data, short offset, short length) throws CodeException {
        curveA.update(data, offset, length);
    }

    @Override
    public void setReductionExponents(short k1, short k2, short k3) throws CodeException {
        k1Reduction = k1;
        k2Reduction = k2;
        k3Reduction = k3;
    }

    @Override
    public short getGenerator(byte[] data, short offset) throws CodeException {
        return generator.copyTo(data, offset);
    }

    @Override
    public void resetState() {
        // Clearing the stores and cofactorSet makes isComplete false, so generateKeyParameters
        // falls back to the named curve until all parts are set again.
        curveA.clear();
        curveB.clear();
        generator.clear();
        order.clear();
        prime.clear();
        cofactor = 0;
        cofactorSet = false;
        k1Reduction = 0;
        k2Reduction = 0;
        k3Reduction = 0;
    }

}

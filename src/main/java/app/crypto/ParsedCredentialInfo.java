package app.crypto;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.seos.access.domain.SeosTag;

import java.io.IOException;
import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1Sequence;

public class ParsedCredentialInfo {
    public static final ParsedCredentialInfo EMPTY = new ParsedCredentialInfo(1, null, -1);
    public static final SeosTag SEOS_TAG = new SeosTag(65281);
    private final String serialNumber;
    private final int version;
    private final int environmentCode;

    public ParsedCredentialInfo(int version, String serialNumber, int environmentCode) {
        this.version = version;
        this.serialNumber = serialNumber;
        this.environmentCode = environmentCode;
    }

    public static ParsedCredentialInfo parse(byte[] encoded) {
        try {
            ASN1InputStream seqStream = new ASN1InputStream(encoded);
            Enumeration seqElements = ((ASN1Sequence)seqStream.readObject()).getObjects();
            int version = ((ASN1Integer)seqElements.nextElement()).getValue().intValue();
            if (version != 1) {
                throw new ApiException(InternalErrorCode.INTERNAL_ERROR, StringDecoder.decodeChars("", '{', '\u0003') + version);
            } else {
                ASN1Integer serialNumberSeq = (ASN1Integer)seqElements.nextElement();
                ASN1Integer environmentCodeSeq = (ASN1Integer)seqElements.nextElement();
                return new ParsedCredentialInfo(version, String.valueOf(serialNumberSeq.getPositiveValue()), environmentCodeSeq.getPositiveValue().intValue());
            }
        } catch (IOException e) {
            throw new ApiException(InternalErrorCode.INTERNAL_ERROR, e, StringDecoder.decodeChars("", 'A', '\u0000'));
        }
    }

    public String getSerialNumber() {
        return this.serialNumber;
    }

    public boolean isPresent() {
        return this != EMPTY;
    }

    public int getVersion() {
        return this.version;
    }

    public int getEnvironmentCode() {
        return this.environmentCode;
    }
}

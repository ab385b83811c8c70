package app.crypto;

import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementException;
import com.assaabloy.seos.access.Select;
import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.SessionException;
import com.assaabloy.seos.access.SessionParameters;
import com.assaabloy.seos.access.auth.DisabledPrivacyKeyset;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.commands.Commands;
import com.assaabloy.seos.access.commands.SeosObjects;
import com.assaabloy.seos.access.domain.KeyNumber;
import com.assaabloy.seos.access.domain.OtpCounter;
import com.assaabloy.seos.access.domain.OtpValue;

public class OtpReader {
    private final MobileKey mobileKey;
    private final SeosSessionManager sessionOpener;

    public OtpReader(SeosSessionManager sessionOpener, MobileKey mobileKey) {
        this.sessionOpener = sessionOpener;
        this.mobileKey = mobileKey;
    }

    public String readOtpValue() throws SessionException {
        Session session = null;
        try {
            session = this.sessionOpener.establishSession(
                    new SessionParameters.Builder()
                            .setSelection(Select.extendedSelectAdf(this.mobileKey.getIdentifier().oid()))
                            .setPrivacyKeyset(new DisabledPrivacyKeyset(KeyNumber.KEY_0))
                            .build());
            CommandResult result = session.execute(Commands.getSeosObject(SeosObjects.OTP_VALUE));
            CommandResultChecker.checkSuccess(result, StringDecoder.decodeString("", '¨', '#', '\u0003'));
            if (result.hasResponseData()) {
                return ((OtpValue) result.responseData()).formatted();
            }
            throw new SecureElementException(new StringBuilder(StringDecoder.decodeString("", 'ò', 'Â', '\u0003')).append(this.mobileKey).toString());
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }

    public long readOtpCounter() throws SessionException {
        Session session = null;
        try {
            session = this.sessionOpener.establishSession(
                    new SessionParameters.Builder()
                            .setSelection(Select.extendedSelectAdf(this.mobileKey.getIdentifier().oid()))
                            .setPrivacyKeyset(new DisabledPrivacyKeyset(KeyNumber.KEY_0))
                            .build());
            CommandResult result = session.execute(Commands.getSeosObject(SeosObjects.OTP_COUNTER_VALUE));
            CommandResultChecker.checkSuccess(result, StringDecoder.decodeString("", '\u008f', 'Î', '\u0002'));
            if (result.hasResponseData()) {
                return ((OtpCounter) result.responseData()).counter();
            }
            throw new SecureElementException(new StringBuilder(StringDecoder.decodeString("", '\u0091', 'á', '\u0001')).append(this.mobileKey).toString());
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }
}

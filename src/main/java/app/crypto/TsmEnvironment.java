package app.crypto;

import com.assaabloy.mobilekeys.api.EndpointInfo;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.tsm.Environment;
import com.assaabloy.mobilekeys.common.invitation.InvitationCode;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class TsmEnvironment extends Environment {


    private static final int   MAX_CODE                   = 15;
    private static final TsmEnvironment CODE_1_ENVIRONMENT           = new TsmEnvironment(TextDecoder.decodeChars("", '`', '\u0003'), TextDecoder.decodeChars("", '\u008f', '\u0002'), 1, TextDecoder.decodeChars("", 'w', '\u0004'));
    private static final TsmEnvironment CODE_2_ENVIRONMENT           = new TsmEnvironment(TextDecoder.decodeChars("", '\u0001', '\u0005'), TextDecoder.decodeString("", '\u00ba', '\u0099', '\u0001'), 2, TextDecoder.decodeChars("", 'D', '\u0003'));
    private static final TsmEnvironment CODE_3_ENVIRONMENT           = new TsmEnvironment(TextDecoder.decodeChars("", '\u001a', '\u0005'), TextDecoder.decodeString("", '(', '\u00c1', '\u0003'), 3, TextDecoder.decodeChars("", '\u00d0', '\u0005'));
    private static final TsmEnvironment CODE_6_ENVIRONMENT           = new TsmEnvironment(TextDecoder.decodeChars("", '\u0089', '\u0004'), TextDecoder.decodeChars("", '\u00e8', '\0'), 6, TextDecoder.decodeString("", '\u00f9', '\n', '\u0001'));

    public static final List<Environment> ALL_ENVIRONMENTS      = Collections.unmodifiableList(Arrays.asList(PROD, INTEGRATION, CODE_6_ENVIRONMENT, CODE_1_ENVIRONMENT, CODE_2_ENVIRONMENT, CODE_3_ENVIRONMENT));

    private TsmEnvironment(String name, String tsmUrl, int code, String tenantId) {
        super(name, tsmUrl, code, tenantId);
    }


    public TsmEnvironment(String name, String tsmUrl, String tenantId) {
        super(name, tsmUrl, tenantId);
    }

    public static void checkPersonalizedCode(Environment environment, EndpointInfo info) throws ApiException {
        if(info.isPersonalized() && info.getEnvironmentCode() != environment.code()) {
            throw new ApiException(InternalErrorCode.UNKNOWN_INVITATION_CODE);
        }
    }

        public static Environment fromInvitationCode(String invitationCode) throws ApiException {
            try {
                return fromCode(InvitationCode.environmentFromCode(invitationCode));
            } catch (IllegalArgumentException e) {
                throw new ApiException(InternalErrorCode.UNKNOWN_INVITATION_CODE);
            }
        }

        public static void checkInvitationCode(Environment environment, String invitationCode) throws ApiException {
            try {
                checkCode(InvitationCode.environmentFromCode(invitationCode), environment);
            } catch (IllegalArgumentException e) {
                throw new ApiException(InternalErrorCode.UNKNOWN_INVITATION_CODE);
            }
        }

        public static Environment fromDisplayName(String envDisplayName) {
            Environment defaultEnvironment = NONE;
            for (Environment e : ALL_ENVIRONMENTS) {
                if (e.displayName().equals(envDisplayName)) {
                    defaultEnvironment = e;
                }
            }
            return defaultEnvironment;
        }

        public static Environment fromCode(int code) {
            // code 4 is rejected before the range check
            if(code == 4) {
                throw new IllegalArgumentException(TextDecoder.decodeChars("", '\u00f9', '\u0002'));
            }
            if(code < 0 || code > MAX_CODE) {
                throw new IllegalArgumentException(TextDecoder.decodeChars("", '\u00ad', '\0'));
            } else {
                Environment env = null;
                for(Environment e : ALL_ENVIRONMENTS) {
                    if(e.code() == code) {
                        env = e;
                    }
                }
                if(env == null) {
                    throw new IllegalArgumentException(new StringBuilder(TextDecoder.decodeString("", '\u00a0', '\u00e8', '\0')).append(code).toString());
                }
                return env;
            }
        }

        public static void checkCode(int code, Environment environment) throws ApiException {
            if(code != environment.code()) {
                throw new ApiException(InternalErrorCode.UNKNOWN_INVITATION_CODE);
            }
        }

}

/*
 * Reads endpoint information from a Seos secure element. getEndpointInfo opens a session,
 * readEndpointInfo fetches the endpoint parameters and credential info objects, and
 * resolveEnvironment checks the credential's environment code against the configured Environment.
 * The result joins these with the session's selection result and the StoredSettings description
 * and instance. The session is closed whether reading succeeds or throws.
 */
package app.crypto;

import com.assaabloy.mobilekeys.api.EndpointInfo;
import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementException;
import com.assaabloy.mobilekeys.api.tsm.Environment;
import com.assaabloy.seos.access.Select;
import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.SessionException;
import com.assaabloy.seos.access.SessionParameters;
import com.assaabloy.seos.access.auth.GenesisPrivacyKeyset;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.commands.Commands;
import com.assaabloy.seos.access.commands.SeosObjects;
import com.assaabloy.seos.access.domain.DataObject;
import com.assaabloy.seos.access.domain.EndpointParameters;

public class EndpointInfoFactory {

    private final SeosSessionManager sessionProvider;
    private final StoredSettings parameterSource;
    /**
     * May be null. When it is set, each credential read must carry its code.
     */
    private final Environment environment;

    public EndpointInfoFactory(SeosSessionManager sessionProvider, StoredSettings parameterSource, Environment environment) {
        this.sessionProvider = sessionProvider;
        this.parameterSource = parameterSource;
        this.environment = environment;
    }

    private EndpointInfo readEndpointInfo(Session session) {
        CommandResult endpointParametersResult = session.execute(Commands.getSeosObject(SeosObjects.ENDPOINT_PARAMETERS));
        // Both commands run and are checked for success before either response is looked at, so a
        // failed status on either one aborts before any parsing.
        CommandResultChecker.checkSuccess(endpointParametersResult, StringDecoder.decodeChars("",(char)0xe9, (char)0x2));

        CommandResult seosCredentialInfoResult = session.execute(Commands.getSeosObject(SeosObjects.dataObject(ParsedCredentialInfo.SEOS_TAG)));
        CommandResultChecker.checkSuccess(seosCredentialInfoResult, StringDecoder.decodeChars("", (char)0xc0, (char)0x4));

        ParsedCredentialInfo parsedCredentialInfo;
        Environment environment;
        // Credential info is optional. Without response data the result uses
        // ParsedCredentialInfo.EMPTY and a null environment, and resolveEnvironment is skipped.
        if (seosCredentialInfoResult.hasResponseData()) {
            DataObject dataObject = (DataObject) seosCredentialInfoResult.responseData();
            parsedCredentialInfo = ParsedCredentialInfo.parse(dataObject.seosData());
            environment = resolveEnvironment(parsedCredentialInfo);
        } else {
            parsedCredentialInfo = ParsedCredentialInfo.EMPTY;
            environment = null;
        }
        // Endpoint parameters are required. This check comes after credential parsing, so an
        // environment error is reported ahead of missing parameters.
        if (!endpointParametersResult.hasResponseData()) {
            throw new SecureElementException(StringDecoder.decodeString("", (char)0x3a, (char)0x75, (char)0x2));
        }
        return new EndpointInfo(parsedCredentialInfo, environment, (EndpointParameters) endpointParametersResult.responseData(),
                session.selectionResult(), parameterSource.getDescription(), parameterSource);
    }

    private Environment resolveEnvironment(ParsedCredentialInfo parsedCredentialInfo) {
        int environmentCode = parsedCredentialInfo.getEnvironmentCode();
        // Example: a configured environment with code 2 and a credential code of 3 throws. A match
        // on 2 falls through to TsmEnvironment.fromCode(2).
        if (environment != null && environment.code() != environmentCode) {
            throw new ApiException(InternalErrorCode.ENDPOINT_ERROR, StringDecoder.decodeChars("",(char)0x49, (char)0x2));
        }
        // code 4 is only accepted together with a configured environment
        if (environment == null && environmentCode == 4) {
            throw new ApiException(InternalErrorCode.ENDPOINT_ERROR, StringDecoder.decodeString("",(char)0x48, (char)0xe2, (char)0x3));
        }
        // Reached with a configured environment whose code the first check has already matched to
        // 4. That instance is returned instead of a lookup.
        if (environmentCode == 4) {
            return environment;
        }
        return TsmEnvironment.fromCode(parsedCredentialInfo.getEnvironmentCode());
    }

    public EndpointInfo getEndpointInfo() throws SessionException {
        Session session = null;
        try {
            try {
                // Tries the admin parameters first. On SessionException it retries once with an
                // empty Seos selection and a GenesisPrivacyKeyset, and a failure there goes to the
                // caller.
                session = sessionProvider.establishSession(MobileKeys.ADMIN_SESSION_PARAMS);
            } catch (SessionException e) {
                session = sessionProvider.establishSession(new SessionParameters.Builder()
                        .setSelection(Select.selectEmptySeos())
                        .setPrivacyKeyset(new GenesisPrivacyKeyset())
                        .build());
            }
            return readEndpointInfo(session);
        } finally {
            if (session != null) {
                session.close();
            }
        }
    }
}

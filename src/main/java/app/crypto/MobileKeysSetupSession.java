package app.crypto;

import com.assaabloy.mobilekeys.api.ApplicationProperty;
import com.assaabloy.mobilekeys.api.EndpointInfo;
import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.mobilekeys.api.tsm.Environment;
import com.assaabloy.mobilekeys.endpointApi.dto.AkeCommand;
import com.assaabloy.mobilekeys.endpointApi.dto.CommandStatus;
import com.assaabloy.mobilekeys.endpointApi.dto.EndpointApiProperty;
import com.assaabloy.mobilekeys.endpointApi.dto.PollForMoreData;
import com.assaabloy.mobilekeys.endpointApi.dto.SetupAcknowledge;
import com.assaabloy.mobilekeys.endpointApi.dto.SetupCommand;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.util.SeosConstants;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MobileKeysSetupSession implements CapabilityProvider {

    private static final Logger LOG = LoggerFactory.getLogger(MobileKeysSetupSession.class);

    private final Environment environment;
    private final Queue<PendingRequest> pendingRequests;
    private final RemoteClient serverClient;
    private final String invitationCode;
    private final MobileKeysCallback callback;
    private final ApplicationProperty[] applicationProperties;
    private final EndpointContext secureStorage;
    private final StoredSettings endpointStorage;
    private ReaderSession readerSession;
    private final SetupEventReporter statusReporter;

    public MobileKeysSetupSession(Queue<PendingRequest> pendingRequests,
                                  Environment environment,
                                  RemoteClient serverClient,
                                  String invitationCode, MobileKeysCallback callback, EndpointContext secureStorage,
                                  EventSink feedbackHandler,
                                  StoredSettings endpointStorage,
                                  ApplicationProperty... applicationProperties) {

        this.pendingRequests = pendingRequests;
        this.environment = environment;
        this.serverClient = serverClient;
        this.callback = callback;
        this.invitationCode = invitationCode;
        this.secureStorage = secureStorage;
        this.endpointStorage = endpointStorage;
        this.applicationProperties = applicationProperties;
        this.statusReporter = new SetupEventReporter(feedbackHandler);
    }

    @Override
    public FlagSource execute() {
        int commandNumber = 0;
        try {
            ServerResponse serverResponse = nextRequest();
            commandNumber++;

            while (serverResponse.isSuccess() && serverResponse.hasMessage()) {
                serverResponse = handleResponse(serverResponse, commandNumber);
                commandNumber++;
            }

            if (serverResponse.isSuccess()) {
                EndpointInfo endpoint = findEndpointInfo(secureStorage.getConnector());
                if (endpoint != null) {
                    statusReporter.reportMessage(endpoint.getServer());
                    endpointStorage.putValue(endpoint.getSeosId(), System.currentTimeMillis());
                    endpointStorage.removeEntry(endpoint.getDirectDownloadURL());
                }
                statusReporter.reportCompletion();
                return new KeysCallbackAdapter(callback);
            }
            ApiException apiException = new ApiException(InternalErrorCode.fromStatusCode(serverResponse.getStatusCode()),
                    StringDecoder.decodeChars("", '$', '\u0003') + serverResponse.getStatusCode() +
                    StringDecoder.decodeChars("", 'l', '\0') + serverResponse.getMessage());
            statusReporter.reportApiError(apiException, commandNumber);
            return new KeysCallbackAdapter(callback, apiException);

        } catch (ServerException se) {
            return buildErrorResult(InternalErrorCode.SERVER_COMMUNICATION_FAILED, se, commandNumber);
        } catch (SetupException se) {
            return buildErrorResult(SetupException.getErrorCode(se), se, commandNumber);

        } catch (Exception e) {
            return buildErrorResult(InternalErrorCode.UNKNOWN_ERROR, e, commandNumber);
        } finally {
            closeSession(commandNumber);
        }
    }


    private String buildCommandUrl(final String invitationCode, final String commandId) {
        return FormatUtils.formatQuadWithOptionalPrefix(getServerUrl(), invitationCode, commandId,
            secureStorage.getStore().getAddress());
    }

    private SetupAcknowledge handleSetupCommand(SetupCommand setupCommand, int commandNumber) {
        switch (setupCommand.getCommandType()) {
            case POLL:
                sleepForPollInterval(setupCommand);
                return new SetupAcknowledge().withCommandStatus(CommandStatus.OK);
            case AKE:
                return runAkeCommands((AkeCommand) setupCommand, commandNumber);
            default:
                throw new IllegalArgumentException(StringDecoder.decodeChars("", '\u00a6', '\u0005') + setupCommand.getCommandType());
        }
    }

    private EndpointInfo findEndpointInfo(SeosSessionManager connector) {
        try {
            return new EndpointInfoFactory(connector, endpointStorage, environment).getEndpointInfo();
        } catch (Exception e) {
            return null;
        }
    }

    private ServerResponse nextRequest() throws SetupException, ServerException {
        if (pendingRequests.isEmpty()) {
            return requestInvitation();
        } else {
            return sendQueuedRequest();
        }
    }

    private String getServerUrl() {
        return environment.url();
    }

    private String buildEndpointUrl(String path) {
        return FormatUtils.formatPair(getServerUrl(), path);
    }

    private ServerResponse requestInvitation() throws ServerException, SetupException {
        if (secureStorage.getStore().getAddress() == null) {
            secureStorage.getStore().getIssuer();
        }
        Map<EndpointApiProperty, String> invitationCodeMessage = EndpointPropertyBuilder.buildPropertiesFromSession(secureStorage, applicationProperties);
        ServerResponse response = serverClient.send(buildEndpointUrl(invitationCode),
                new Gson().toJson(invitationCodeMessage), RemoteClient.RequestType.INVITATION);
        statusReporter.reportSuccess(response.getStatusCode());
        if (response.getStatusCode() == 404 || response.getStatusCode() == 400) {
            throw new SetupException(StringDecoder.decodeString("", '\u00da', '\\', '\u0001'), InternalErrorCode.UNKNOWN_INVITATION_CODE);
        }

        return response;
    }

    private ServerResponse sendQueuedRequest() throws ServerException {
        PendingRequest pending = pendingRequests.poll();
        return sendRequest(pending.getUrl(), pending.getBody(), pending.getMethod());
    }

    private ServerResponse sendRequest(String url, String message, RemoteClient.RequestType method) throws ServerException {
        // the request stays queued if sending fails
        pendingRequests.add(new PendingRequest(url, message, method));
        ServerResponse resp = serverClient.send(url, message, method);
        pendingRequests.clear();
        return resp;
    }

    private ServerResponse handleResponse(ServerResponse response, int commandCount) throws SetupException, ServerException {
        SetupCommand setupCommand = CommandParser.parse(response.getMessage());
        try {
            SetupAcknowledge setupAcknowledge = handleSetupCommand(setupCommand, commandCount);
            ServerResponse serverResp = sendRequest(buildCommandUrl(invitationCode, setupCommand.getCommandId()),
                    new Gson().toJson(setupAcknowledge),
                    RemoteClient.RequestType.COMMAND);
            statusReporter.onCommandCompleted(setupCommand, serverResp.getStatusCode());
            return serverResp;
        } catch (ApiException e) {
            ServerResponse serverResp = sendRequest(buildCommandUrl(invitationCode, setupCommand.getCommandId()),
                    new Gson().toJson(new SetupAcknowledge().withCommandStatus(CommandStatus.FAILED)),
                    RemoteClient.RequestType.COMMAND);
            statusReporter.onCommandFailed(setupCommand, e.getErrorCode(), serverResp.getStatusCode());
            throw new SetupException(e.getMessage(), e.getErrorCode());
        }
    }

    private KeysCallbackAdapter buildErrorResult(InternalErrorCode errorCode, Exception exception, int commandNumber) {
        ApiException se = new ApiException(errorCode, exception);
        statusReporter.reportApiError(se, commandNumber);
        return new KeysCallbackAdapter(callback, se);
    }

    private void closeSession(int commandNumber) {
        try {
            if (readerSession != null && readerSession.isSessionOpen()) {
                readerSession.close();
            }
        } catch (Exception reason) {
            ApiException se = new ApiException(InternalErrorCode.UNKNOWN_ERROR, reason);
            statusReporter.reportApiError(se, commandNumber);
        }
    }

    private SetupAcknowledge runAkeCommands(AkeCommand setupCommand, int commandCount) {
        if (readerSession == null || !readerSession.isSessionOpen()) {
            readerSession = secureStorage.getConnector().openReaderSession(SeosConstants.getSeosAppletAid(), false);
        }
        List<String> responses = new ArrayList<>();
        for (String s : setupCommand.getCommands()) {
            ApduResult result = readerSession.process(ApduCommand.parseHexString(s));
            if (!result.isValidStatus()) {
                throw new ApiException(InternalErrorCode.SECURE_ELEMENT_ERROR);
            }
            responses.add(result.toHexString());
        }

        if (!setupCommand.isKeepSession()) {
            closeSession(commandCount);
        }

        SetupAcknowledge acknowledge = new SetupAcknowledge();
        acknowledge.setCommandStatus(CommandStatus.OK);
        acknowledge.setResponseApdus(responses);
        return acknowledge;

    }

    private void sleepForPollInterval(SetupCommand setupCommand) {
        try {
            Thread.sleep(((PollForMoreData) setupCommand).getPollIntervalMillis());
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException(e);
        }
    }

    public static class SetupException extends Exception {

        private final InternalErrorCode errorCode;

        public SetupException(String message, InternalErrorCode errorCode) {
            super(message);
            this.errorCode = errorCode;
        }

        public static InternalErrorCode getErrorCode(SetupException e) {
            return e.errorCode;
        }
    }


}

package app.crypto;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;

/**
 * Key update with the server: fetches the endpoint's first pending key-management command (the session key without a
 * command id) and leaves the rest of the exchange to {@link AbstractSeosSession}.
 */
public class KeyUpdateSession extends AbstractSeosSession {

    public KeyUpdateSession(String applicationId, String instanceId, StoredSettings storedSettings,
            RemoteClient httpClient, SeosSessionManager sessionManager, MobileKeysCallback callback,
            EventDispatcher handler) {
        super(applicationId, instanceId, storedSettings, httpClient, sessionManager, callback, handler);
    }

    @Override
    public ServerResponse parseCommand(RemoteClient httpClient) throws ServerException {
        // The command id is null, so the server returns the first pending command. GET sends no
        // body.
        return httpClient.request(FormatUtils.formatQuadWithOptional(applicationId, instanceId, null,
                getTransportSessionId()), "GET", null, RemoteClient.Mode.DEFAULT);
    }
}

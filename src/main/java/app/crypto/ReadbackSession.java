/*
 * Relays readback APDUs between a remote server and the local Seos applet. performReadback sends
 * an OPEN request with the reader and endpoint IDs. It then runs each APDU batch from the server
 * through processCommands and posts the responses back as an APDUS request, until the server
 * replies with an empty batch. The reader session is opened only if the first batch has commands,
 * and it is closed whenever one was opened.
 */
package app.crypto;

import com.assaabloy.mobilekeys.api.internal.readback.Apdus;
import com.assaabloy.mobilekeys.api.internal.readback.Open;
import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.util.SeosConstants;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

public class ReadbackSession {

    private final SeosSessionManager sessionOpener;
    private final String readerId;
    private final String endpointId;
    /**
     * Carries every server request. Replace it through setSessionClient before calling
     * performReadback.
     */
    private RemoteClient sessionClient = new DefaultTrackerConfig();

    public ReadbackSession(SeosSessionManager sessionOpener, String readerId, String endpointId) {
        this.sessionOpener = sessionOpener;
        this.readerId = readerId;
        this.endpointId = endpointId;
    }

    /**
     * Returns one hex response per APDU exchange, including intermediate more-data responses.
     * Example: a command answered first with a more-data status and then a final status adds two
     * entries. Processing stops at the first command whose final status is invalid, so later
     * commands are not sent and the server gets a partial list.
     */
    private List<String> processCommands(ReaderSession readerSession, List<String> rawApdus) {
        List<String> responseApdus = new ArrayList<>(rawApdus.size());
        for (String apduCommand : rawApdus) {
            ApduCommand command = ApduCommand.parseHexString(apduCommand);
            ApduResult apduResult;
            do {
                apduResult = readerSession.process(command);
                responseApdus.add(apduResult.toHexString());
                if (apduResult.isMoreDataStatus()) {
                    // Follows up with a response command built from the more-data status, so the
                    // same loop fetches the rest of the data.
                    command = SeosApduFactory.getResponseCommand(apduResult.status());
                }
            } while (apduResult.isMoreDataStatus());
            if (!apduResult.isValidStatus()) {
                return responseApdus;
            }
        }
        return responseApdus;
    }

    public void performReadback(String sessionId) throws ServerException {
        ReaderSession readerSession = null;
        try {
            String openPayload = new Gson().toJson(new Open(readerId, endpointId));
            ServerResponse openResponse = sessionClient.send(sessionId, openPayload, RemoteClient.RequestType.OPEN);
            if (!openResponse.isSuccess()) {
                throw new SecureStorageException(StringDecoder.decodeString("", (char)0xb1, (char)0x13, (char)0x1) + openResponse.getStatusCode());
            }
            Apdus apdus = new Gson().fromJson(openResponse.getMessage(), Apdus.class);
            if (!apdus.getReadbackApdus().isEmpty()) {
                readerSession = sessionOpener.openReaderSession(SeosConstants.getSeosAppletAid(), false);
                // Each round trip replaces apdus with the server's next batch, and the loop ends
                // only when that batch is empty.
                while (!apdus.getReadbackApdus().isEmpty()) {
                    List<String> responseApdus = processCommands(readerSession, apdus.getReadbackApdus());
                    // Each reply carries the session ID from the server's last batch, while the
                    // transport call keeps the caller's sessionId.
                    Apdus request = new Apdus(apdus.getSessionId(), responseApdus);
                    String apdusPayload = new Gson().toJson(request);
                    ServerResponse apdusResponse = sessionClient.send(sessionId, apdusPayload, RemoteClient.RequestType.APDUS);
                    if (!apdusResponse.isSuccess()) {
                        throw new SecureStorageException(StringDecoder.decodeChars("", (char)0x3, (char)0x0) + apdusResponse.getStatusCode());
                    }
                    apdus = new Gson().fromJson(apdusResponse.getMessage(), Apdus.class);
                }
            }
        } finally {
            if (readerSession != null) {
                readerSession.close();
            }
        }
    }

    public void setSessionClient(RemoteClient sessionClient) {
        this.sessionClient = sessionClient;
    }
}

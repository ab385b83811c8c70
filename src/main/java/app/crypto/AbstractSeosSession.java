/*
 * Runs server-sent commands against an applet and builds the replies. processCommand parses each
 * JSON command, reports progress, then either waits for a poll or runs the command's APDU script
 * through the session manager. It returns a JSON acknowledgement tagged with a session key. The
 * execute loop in AbstractSession passes each server message to processCommand and sends the
 * result back, so one instance handles a whole sequence of commands. The application id, instance
 * id and stored settings are shared by every command and go into each session key.
 * onSessionComplete records a time per instance once the server ends the exchange successfully.
 */
package app.crypto;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.ProgressType;
import com.assaabloy.mobilekeys.api.secureelement.AsynchronousUninstallParameters;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.mobilekeys.endpointApi.dto.CommandStatus;
import com.assaabloy.mobilekeys.endpointApi.dto.SeosAcknowledgement;
import com.assaabloy.mobilekeys.endpointApi.dto.SeosCommand;
import com.assaabloy.mobilekeys.endpointApi.dto.SeosCommandType;
import com.google.gson.Gson;

import java.util.Collections;

public abstract class AbstractSeosSession extends AbstractSession {

    public final String applicationId;
    public final String instanceId;
    private final StoredSettings storedSettings;
    private final SeosSessionManager sessionManager;
    private final EventDispatcher handler;

    /**
     * Constructor.
     *
     * @param applicationId      The application identifier
     * @param instanceId         The instance identifier
     * @param storedSettings     Persistent settings
     * @param httpClient         The current HTTP connection
     * @param sessionManager     Connector to applet APDU interface
     * @param handler            Receives events for issued, revoked and updated keys
     */
    public AbstractSeosSession(String applicationId, String instanceId,
            StoredSettings storedSettings, RemoteClient httpClient,
            SeosSessionManager sessionManager, MobileKeysCallback callback,
            EventDispatcher handler) {
        super(httpClient, callback);
        this.applicationId = applicationId;
        this.instanceId = instanceId;
        this.storedSettings = storedSettings;
        this.sessionManager = sessionManager;
        this.handler = handler;
    }

    /**
     * Blocks the calling thread for the interval the server asked for. An interrupt only ends the
     * wait early, and processCommand still answers OK afterwards.
     */
    private void sleepQuietly(final long pollIntervalMillis) {
        try {
            Thread.sleep(pollIntervalMillis);
        } catch (InterruptedException e) {
        }
    }

    /**
     * ISSUE, REVOKE and UPDATE each raise exactly one event on the dispatcher. POLL, UNINSTALL and
     * every other type raise none.
     */
    private void dispatchCommandEvent(SeosCommandType seosCommandType) {
        switch (seosCommandType) {
            case ISSUE:
                handler.dispatch(new KeyIssuedEvent());
                break;
            case REVOKE:
                handler.dispatch(new KeyRevokedEvent());
                break;
            case UPDATE:
                handler.dispatch(new KeyUpdatedEvent());
                break;
            default:
                // no event for other command types
        }
    }

    /**
     * Joins the application id, instance id, the command's id and the address read from stored
     * settings. The same command id under a different stored address gives a different key.
     */
    private String buildSessionKey(String commandId) {
        return FormatUtils.formatQuadWithOptional(
                applicationId, instanceId, commandId,
                storedSettings.getAddress());
    }

    @Override
    public void onSessionComplete() {
        // Called by execute only when the final server response is a success. It stores the
        // completion time keyed by this instance's id.
        storedSettings.putValue(instanceId, System.currentTimeMillis());
    }

    public String getInstanceId() {
        return instanceId;
    }

    /**
     * Reads the address from stored settings on each call; it is the same value that goes into
     * every session key.
     */
    public String getTransportSessionId() {
        return storedSettings.getAddress();
    }

    @Override
    public abstract ServerResponse parseCommand(final RemoteClient httpClient) throws
            ServerException;

    public String getApplicationId() {
        return applicationId;
    }

    /**
     * Common command processing that depend on the Seos APDU format
     *
     * @param csrJson Seos command as a json string
     * @return SEOS Response data
     * @throws TransactionException if the applet uninstall completes asynchronously
     */
    @Override
    public CommandResponse processCommand(String csrJson) throws TransactionException {

        final SeosCommand seosCommand = new Gson().fromJson(csrJson, SeosCommand.class);

        // Progress is reported before any APDU runs, and it only reaches callbacks that implement
        // the progress interface (see notifyProgress).
        notifyProgress(ProgressType.fromCommandType(seosCommand.getSeosCommandType()));

        // Computed up front because both the uninstall parameters and the returned CommandResponse
        // need it.
        final String sessionKey = buildSessionKey(seosCommand.getCommandId());


        final SeosAcknowledgement seosAcknowledgement;

        // POLL never touches the secure element. The thread waits the requested interval, then
        // acknowledges OK with an empty response list so the server can send its next command.
        if (seosCommand.getSeosCommandType() == SeosCommandType.POLL) {
            sleepQuietly(seosCommand.getPollIntervalMillis());
            seosAcknowledgement = new SeosAcknowledgement()
                    .withCommandStatus(CommandStatus.OK)
                    .withResponseApdus(Collections.<String>emptyList());

        } else {
            // The command's hex strings become one APDU list, which the session manager runs as an
            // offline script. Its response APDUs go into the acknowledgement as returned.
            final ApduCommandList snmpApdus = ApduCommandList.fromHexStrings(seosCommand.getSnmpApdus());

            final CommandOutcome commandOutcome = sessionManager.executeOfflineScript(snmpApdus);


            // Status starts as OK, and only the uninstall branch below can change it to FAILED.
            seosAcknowledgement = new SeosAcknowledgement()
                    .withCommandStatus(CommandStatus.OK)
                    .withResponseApdus(commandOutcome.getResponseApdus());


            // For UNINSTALL, the script has already run. The acknowledgement built so far is
            // serialized into the uninstall parameters, so that copy carries OK even if the
            // uninstall then fails.
            if (seosCommand.getSeosCommandType() == SeosCommandType.UNINSTALL) {
                final AsynchronousUninstallParameters asynchronousUninstallParameters =
                        new AsynchronousUninstallParameters(sessionKey,
                                new Gson().toJson(seosAcknowledgement));
                final SecureElementConnection.UninstallResult
                        result = sessionManager.uninstallApplet(asynchronousUninstallParameters);

                // An asynchronous result ends processing with an exception that has no error code.
                // No event is dispatched and no acknowledgement is returned, and execute turns the
                // exception into an error result.
                if (result == SecureElementConnection.UninstallResult.ASYNCHRONOUS) {
                    throw new TransactionException(
                            StringDecoder.decodeChars("", '\b', '\0'),
                            null);
                } else if (result != SecureElementConnection.UninstallResult.OK) {
                    // Any other non-OK result still returns an acknowledgement, now marked FAILED,
                    // and it keeps the script's response APDUs.
                    seosAcknowledgement.setCommandStatus(CommandStatus.FAILED);
                }
            }

        }

        // Reached for every type except an asynchronous uninstall. UNINSTALL maps to no event, so
        // failed and successful uninstalls look the same here.
        dispatchCommandEvent(seosCommand.getSeosCommandType());

        // Serialized again here so that a FAILED status set above is included in the reply.
        return new CommandResponse(new Gson().toJson(seosAcknowledgement), sessionKey);
    }
}

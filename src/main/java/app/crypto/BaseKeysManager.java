/*
 * Implements the SDK's key-management calls on top of a SeosSessionManager and a SessionHandler.
 * Setup and key update are packaged as session objects handed to the handler, and their results go
 * to the caller's MobileKeysCallback. Unregistering clears the vault and the stored token.
 * Endpoint info, key listing and reader sessions are read synchronously, and any failure is turned
 * into a MobileKeysException. One ExpiringLease is created per manager and returned by
 * sessionLease, and readback requests go to a RetryCallback.
 */
package app.crypto;

import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.ApplicationProperty;
import com.assaabloy.mobilekeys.api.EndpointInfo;
import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.MobileKeysApiErrorCode;
import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.mobilekeys.api.tsm.Environment;

import java.util.List;
import java.util.Queue;

/**
 * The SDK's MobileKeys: endpoint setup with an invitation code and key update run as tasks on the session handler;
 * unregistering wipes the endpoint's vault; keys and endpoint info are read from the secure element; readback is retried after each session; BLE and NFC reader
 * sessions share one lease.
 */
public abstract class BaseKeysManager implements MobileKeysImpl {

    private final SeosSessionManager seosSession;
    private final SessionHandler sessionHandler;
    private final ApiConfiguration configuration;
    private final Queue<PendingRequest> queue;
    private final StoredSettings storedSettings;
    private final MobileKeyLoader mobileKeyLoader;
    private final EndpointInfoFactory endpointFactory;
    private final RemoteClient remoteClient;
    private final ConnectionGuard connectionGuard;
    /**
     * Built once from the handler, scheduler and session manager; scheduleReadback only forwards
     * to it.
     */
    private final RetryCallback readback;
    private final ExpiringLease lease = new ExpiringLease();
    /**
     * Null until setEventDispatcher is called, so key update sessions created before then receive
     * null.
     */
    private EventDispatcher eventDispatcher;

    public BaseKeysManager(SeosSessionManager seosSession, SessionHandler sessionHandler, ApiConfiguration configuration,
                           Queue<PendingRequest> queue, SeosIdMap seosIdMap, StoredSettings storedSettings,
                           Scheduler scheduler, SecureElementFactory secureElementConfigurator,
                           MobileKeyLoader mobileKeyLoader, EndpointInfoFactory endpointFactory, RetryPolicy policy,
                           ConnectionGuard connectionGuard) {
        this.seosSession = seosSession;
        this.sessionHandler = sessionHandler;
        this.configuration = configuration;
        this.queue = queue;
        this.storedSettings = storedSettings;
        this.mobileKeyLoader = mobileKeyLoader;
        this.endpointFactory = endpointFactory;
        // The network client is built here from the policy rather than passed in, so setup and
        // update sessions share one client with that policy's timeout.
        this.remoteClient = new DefaultTrackerConfig(policy);
        this.connectionGuard = connectionGuard;
        this.readback = new RetryCallback(sessionHandler, scheduler, seosSession);
    }

    /** Hands the analytics pipeline that key and storage events go to. */
    public void setEventDispatcher(EventDispatcher eventDispatcher) {
        this.eventDispatcher = eventDispatcher;
    }

    @Override
    public EventDispatcher eventDispatcher() {
        return eventDispatcher;
    }

    @Override
    public ExpiringLease sessionLease() {
        return lease;
    }

    /** @return whether the endpoint has been set up and holds its server identity */
    public boolean isEndpointSetup() throws MobileKeysException {
        try {
            return getEndpointInfo().isPersonalized();
        } catch (MobileKeysException e) {
            // Only ENDPOINT_ERROR is read as not set up; any other failure is rethrown to the
            // caller.
            if (e.getErrorCode() == MobileKeysApiErrorCode.ENDPOINT_ERROR) {
                return false;
            }
            throw e;
        }
    }

    /** Sets the endpoint up with the server the invitation code names; the callback gets the result. */
    public void endpointSetup(MobileKeysCallback callback, String invitationCode, ApplicationProperty... properties) {
        // If parsing the code or building the context throws ApiException, no session is opened
        // and the error goes to the callback through the catch below.
        try {
            Environment environment = TsmEnvironment.fromInvitationCode(invitationCode);
            // readEndpointInfo yields null instead of throwing, so the context can be built even
            // when the endpoint info cannot be read.
            EndpointContext context = new EndpointContext(readEndpointInfo(), storedSettings, configuration, seosSession);
            sessionHandler.onOpen(new MobileKeysSetupSession(queue, environment, remoteClient, invitationCode, callback,
                    context, new LoggingEventSink(), storedSettings, properties));
        } catch (ApiException e) {
            new KeysCallbackAdapter(callback, e).reset();
        }
    }

    /** Fetches and runs the server's pending key commands (issue, revoke, update, uninstall). */
    public void endpointUpdate(MobileKeysCallback callback) {
        try {
            // The guard runs first, so a forbidden state fails through the ApiException branch
            // before any session is opened.
            connectionGuard.checkState();
            sessionHandler.onData(new KeyUpdateSession(configuration.applicationId(), getEndpointInfo().getSeosId(),
                    storedSettings, remoteClient, seosSession, callback, eventDispatcher));
        } catch (ApiException e) {
            new KeysCallbackAdapter(callback, e).reset();
        } catch (MobileKeysException e) {
            // A failed endpoint info read lands here and is passed straight to the callback.
            callback.handleMobileKeysTransactionFailed(e);
        }
    }

    /** Wipes the endpoint's vault; it must be set up again before it holds keys. */
    public void unregisterEndpoint(MobileKeysCallback callback) {
        try {
            // The token is cleared even when clearVault returns false; false becomes a
            // SECURE_ELEMENT_ERROR for the callback, and true a null error.
            boolean removed = seosSession.clearVault();
            storedSettings.clearToken();
            new KeysCallbackAdapter(callback, removed ? null : new ApiException(
                    com.assaabloy.mobilekeys.api.internal.InternalErrorCode.SECURE_ELEMENT_ERROR)).reset();
        } catch (ApiException e) {
            new KeysCallbackAdapter(callback, e).reset();
        }
    }

    @Override
    public EndpointInfo getEndpointInfo() throws MobileKeysException {
        try {
            return endpointFactory.getEndpointInfo();
        } catch (Exception e) {
            // Every exception, checked or not, is converted, so callers only ever see
            // MobileKeysException.
            throw KeysCallbackAdapter.toMobileKeysException(e);
        }
    }

    @Override
    public List<MobileKey> listMobileKeys() throws MobileKeysException {
        try {
            return mobileKeyLoader.getMobileKeys();
        } catch (Exception e) {
            throw KeysCallbackAdapter.toMobileKeysException(e);
        }
    }

    @Override
    public ReaderSession openReaderSession() throws MobileKeysException {
        try {
            // Always opened on the applet AID reported by the session manager itself.
            return seosSession.openReaderSession(seosSession.getAppletAid(), false);
        } catch (Exception e) {
            throw KeysCallbackAdapter.toMobileKeysException(e);
        }
    }

    @Override
    public void scheduleReadback() {
        readback.retryIfDue();
    }

    /**
     * Turns MobileKeysException into null for endpointSetup, which then builds its context even
     * when the info cannot be read.
     */
    private EndpointInfo readEndpointInfo() {
        try {
            return getEndpointInfo();
        } catch (MobileKeysException e) {
            return null;
        }
    }
}

package app.crypto;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.secureelement.AsynchronousUninstallParameters;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnectionException;
import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.seos.access.SeosConnection;
import com.assaabloy.seos.access.SeosOfflineScriptExecutor;
import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.SessionException;
import com.assaabloy.seos.access.SessionParameters;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.util.SeosConstants;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SeosSessionManager {
    private static final Logger LOG = LoggerFactory.getLogger(SeosSessionManager.class);
    private static final int DEFAULT_ATTEMPTS = 20;
    private static final int DEFAULT_DELAY_MS = 2000;

    private final SecureElementConnection secureElement;
    private final SeosConnection seosConnection;
    private ConnectionGuard stateGuard;
    private int attempts = DEFAULT_ATTEMPTS;
    private int delayMs = DEFAULT_DELAY_MS;

    public SeosSessionManager(SecureElementConnection secureElement, ConnectionGuard stateGuard) {
        this.secureElement = secureElement;
        this.seosConnection = new SeosConnection(secureElement);
        this.stateGuard = stateGuard;
    }

    public ReaderSession openReaderSession(byte[] sessionData, boolean sessionFlag) {
        stateGuard.checkState();
        openWithRetry(secureElement, delayMs, attempts);
        try {
            return new SecureElementReaderSession(secureElement,
                    sessionData, sessionFlag);
        } catch (IOException e) {
            secureElement.close();
            throw new SecureElementConnectionException(StringDecoder.decodeChars("", 'F', '\u0005'), e);
        }
    }

    public void setRetryConfig(int attempts, int delayMs) {
        this.attempts = attempts;
        this.delayMs = delayMs;
    }

    public byte[] getAppletAid() {
        return SeosConstants.getSeosAppletAid();
    }

    public CommandOutcome executeOfflineScript(ApduCommandList commandList) {
        stateGuard.checkState();
        openWithRetry(secureElement, delayMs, attempts);
        List<ApduResult> results;
        try {
            secureElement.select(getAppletAid(), false);
            results = new SeosOfflineScriptExecutor(secureElement).execute(commandList.getCommands());
        } catch (IOException e) {
            throw new ApiException(InternalErrorCode.SECURE_ELEMENT_ERROR, e, StringDecoder.decodeString("", '\u00fb', '\u00af', '\u0002'));
        } finally {
            secureElement.close();
        }
        return new CommandOutcome(results);
    }

    public void openWithRetry(SecureElementConnection connection, int totalMs, int stepMs) {
        do {
            long pause;
            synchronized (connection) {
                if (connection.isConnectionOpen()) {
                    pause = stepMs;
                } else {
                    connection.open();
                    return;
                }
            }
            try {
                Thread.sleep(pause);
            } catch (InterruptedException ignored) {
            }
            totalMs -= stepMs;
        } while (totalMs > 0);
        throw new ApiException(InternalErrorCode.SDK_BUSY, StringDecoder.decodeChars("", '\u00cc', '\u0004'));
    }

    public boolean clearVault() {
        return secureElement.removeVault();
    }

    public SecureElementConnection.UninstallResult uninstallApplet(AsynchronousUninstallParameters parameters) {
        stateGuard.checkState();
        try {
            return secureElement.uninstall(parameters);
        } catch (Exception e) {
            return SecureElementConnection.UninstallResult.FAILED;
        }
    }

    public Session establishSession(SessionParameters parameters) throws SessionException {
        stateGuard.checkState();
        openWithRetry(secureElement, delayMs, attempts);
        try {
            secureElement.select(SeosConstants.getSeosAppletAid(), false);
            return new GuardedSession(secureElement, seosConnection.establishSession(parameters));
        } catch (IOException e) {
            secureElement.close();
            throw new SecureElementConnectionException(StringDecoder.decodeChars("", '\u00de', '\u0005'), e);
        } catch (SessionException | RuntimeException e) {
            secureElement.close();
            throw e;
        }
    }
}

package com.assaabloy.mobilekeys.api.secureelement;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;

import java.io.IOException;

/**
 * A connection to the secure element that holds the Seos application and its keys.
 */
public interface SecureElementConnection {

    /**
     * ASYNCHRONOUS means the uninstall is neither done nor failed yet; it finishes later.
     */
    enum UninstallResult {
        OK,
        FAILED,
        ASYNCHRONOUS
    }

    void open();

    void close();

    boolean isConnectionOpen();

    String getName();

    void registerListener(SecureElementListener listener);

    void unregisterListener(SecureElementListener listener);

    boolean removeVault();

    boolean requiresSelectAid();

    ApduResult select(byte[] aid) throws IOException;

    /** Selects the applet by AID, first dropping the previous transport when asked. */
    ApduResult select(byte[] aid, boolean disconnectPreviousTransport) throws IOException;

    /**
     * An IOException means the transport failed; a refusal by the applet comes back as the
     * result's status word.
     */
    ApduResult send(ApduCommand command) throws IOException;

    UninstallResult uninstall(AsynchronousUninstallParameters parameters);
}

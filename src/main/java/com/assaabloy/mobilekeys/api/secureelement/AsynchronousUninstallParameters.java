package com.assaabloy.mobilekeys.api.secureelement;

/**
 * What an uninstall that finishes later needs: the session key and the acknowledgement to send.
 */
public class AsynchronousUninstallParameters {
    private final String sessionKey;
    private final String acknowledgement;

    /**
     * The values are stored unchecked and are handed to SecureElementConnection.uninstall.
     */
    public AsynchronousUninstallParameters(String sessionKey, String acknowledgement) {
        this.sessionKey = sessionKey;
        this.acknowledgement = acknowledgement;
    }
}

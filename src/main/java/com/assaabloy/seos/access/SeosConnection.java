package com.assaabloy.seos.access;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;

/**
 * Opens sessions with the Seos applet over a secure-element connection.
 */
public class SeosConnection {
    private final SecureElementConnection connection;

    public SeosConnection(SecureElementConnection connection) {
        this.connection = connection;
    }

    /**
     * Selects as the parameters say and, when their keyset has keys, authenticates and opens secure messaging.
     */
    public Session establishSession(SessionParameters parameters) throws SessionException {
        // Each call builds a fresh session with its own selection and keys, and all sessions share
        // this one connection.
        return new OpenSession(connection, parameters);
    }
}

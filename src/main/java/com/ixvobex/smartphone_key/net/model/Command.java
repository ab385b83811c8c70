/*
 * A lock command: payload bytes plus an optional X.509 communication key and its number.
 */
package com.ixvobex.smartphone_key.net.model;

import java.security.spec.X509EncodedKeySpec;

public interface Command {
    byte[] getPayload();

    int getCommunicationKeyNumber();

    X509EncodedKeySpec getCommunicationKey();

    boolean hasCommunicationKey();
}

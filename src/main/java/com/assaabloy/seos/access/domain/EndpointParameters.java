package com.assaabloy.seos.access.domain;

import app.crypto.TlvContainer;

/**
 * The endpoint-parameters object of the Seos applet: its entries, looked up by tag.
 */
public final class EndpointParameters extends TlvContainer {
    public EndpointParameters(byte[] data) {
        super(readEntries(data));
    }
}

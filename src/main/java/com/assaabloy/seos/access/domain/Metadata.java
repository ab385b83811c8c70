package com.assaabloy.seos.access.domain;

import app.crypto.TlvContainer;

/**
 * The entries an ADF listing gives for one ADF, looked up by tag.
 */
public final class Metadata extends TlvContainer {
    public Metadata(byte[] data) {
        super(readEntries(data));
    }
}

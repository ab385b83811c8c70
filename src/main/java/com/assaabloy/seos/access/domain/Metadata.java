package com.assaabloy.seos.access.domain;

import app.crypto.TlvContainer;

/**
 * The entries an ADF listing gives for one ADF, looked up by tag: its OID (06), label (50), card number (5A),
 * readback URL (5F50) and external id (DF20), the texts in UTF-8.
 */
public final class Metadata extends TlvContainer {
    /**
     * The OID has no accessor here; callers read it with getValue(Oid.TAG).
     */
    public Metadata(byte[] data) {
        super(readEntries(data));
    }

    public String label() {
        return getText(new SeosTag(0x50));
    }

    public String cardNumber() {
        return getText(new SeosTag(0x5A));
    }

    public String readbackUrl() {
        return getText(new SeosTag(0x5F50));
    }

    public String externalId() {
        return getText(new SeosTag(0xDF20));
    }
}

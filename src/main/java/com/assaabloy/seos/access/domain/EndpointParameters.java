package com.assaabloy.seos.access.domain;

import app.crypto.TlvContainer;

/**
 * The endpoint-parameters object of the Seos applet, its entries UTF-8 texts: Seos id (80), Seos version (81), tools
 * version (82), file-system version (83), allocated file-system size (84) and SNMP user name (85).
 */
public final class EndpointParameters extends TlvContainer {
    public EndpointParameters(byte[] data) {
        // Parses the object's content into entries; each accessor looks one up by tag.
        super(readEntries(data));
    }

    public String seosId() {
        return getText(new SeosTag(0x80));
    }

    public String seosVersion() {
        return getText(new SeosTag(0x81));
    }

    public String toolsVersion() {
        return getText(new SeosTag(0x82));
    }

    public String fileSystemVersion() {
        return getText(new SeosTag(0x83));
    }

    public String allocatedFileSystemSize() {
        return getText(new SeosTag(0x84));
    }

    public String snmpUsername() {
        return getText(new SeosTag(0x85));
    }
}

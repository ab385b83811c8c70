package com.assaabloy.seos.access.util;

import com.assaabloy.seos.access.internal.util.ArrayUtils;

/**
 * The AIDs of the Seos applet and of its file-system applet: this library's own values, in the proprietary range
 * (first nibble F) of ISO 7816-5. The secure element and the HCE registration answer to the same ones.
 */
public final class SeosConstants {
    /**
     * The two AIDs differ only in their last byte.
     */
    private static final byte[] SEOS_APPLET_AID = {(byte) 0xF0, 0x00, 0x00, 0x00, 0x53, 0x01};
    private static final byte[] SEOS_FILE_SYSTEM_APPLET_AID = {(byte) 0xF0, 0x00, 0x00, 0x00, 0x53, 0x02};

    private SeosConstants() {
    }

    public static byte[] getSeosAppletAid() {
        // Copies, so no caller can change the constants through the returned array.
        return ArrayUtils.copy(SEOS_APPLET_AID);
    }

    public static byte[] getSeosFileSystemAppletAid() {
        return ArrayUtils.copy(SEOS_FILE_SYSTEM_APPLET_AID);
    }
}

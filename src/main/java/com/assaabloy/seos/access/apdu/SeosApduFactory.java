package com.assaabloy.seos.access.apdu;

/**
 * The APDUs this library sends outside a session.
 */
public final class SeosApduFactory {
    private static final int CLA_ISO = 0x00;
    private static final int CLA_PROPRIETARY = 0x80;
    private static final int INS_SELECT = 0xA4;
    private static final int INS_GET_RESPONSE = 0xC0;
    private static final int INS_CREATE_FILE_SYSTEM = 0xE0;
    private static final int INS_DELETE_FILE_SYSTEM = 0xE4;

    private SeosApduFactory() {
    }

    public static ApduCommand selectAidCommand(byte[] aid) {
        // Le 256 is written as 00 and asks for up to 256 bytes of selection data.
        return new ApduCommand(CLA_ISO, INS_SELECT, 0x04, 0x00, aid, 256);
    }

    /** GET RESPONSE for the byte count a 61xx status announces (00 meaning 256). */
    public static ApduCommand getResponseCommand(StatusWord moreData) {
        // Example: status 6110 asks for 16 bytes; 6100 asks for 256, sent as 00.
        return new ApduCommand(CLA_ISO, INS_GET_RESPONSE, 0, 0, null, moreData.sw2() == 0 ? 256 : moreData.sw2());
    }

    /** Erases the Seos file system of the selected applet. */
    public static ApduCommand clearFileSystemCommand() {
        return new ApduCommand(CLA_PROPRIETARY, INS_DELETE_FILE_SYSTEM, 0, 0, null, null);
    }

    /** Creates an empty Seos file system protected by the given key. */
    public static ApduCommand initializeFileSystemCommand(byte[] key) {
        // The key becomes the command data, so its length sets Lc; null gives no data field.
        return new ApduCommand(CLA_PROPRIETARY, INS_CREATE_FILE_SYSTEM, 0, 0, key, null);
    }
}

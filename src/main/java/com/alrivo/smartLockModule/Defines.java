package com.alrivo.smartLockModule;

/**
 * Constants shared by the lock managers. The error codes are the app's own; the lock-family protocol values are
 * shared with the stand-in locks in stubs/.
 */
public final class Defines {
    /**
     * The app's own codes run from 1 to 6. An HF result lands in 1872..2127, which is 2000 plus
     * -128..127.
     */
    public static final int ERROR_MSG_BLE_DISABLED = 1;
    public static final int ERROR_MSG_KEY_NOT_FOUND = 2;
    public static final int ERROR_MSG_BLE_NOT_FOUND_NEARBY = 3;
    public static final int ERROR_MSG_KEY_INVALID = 4;
    public static final int ERROR_MSG_INTERNAL_ERROR = 5;
    public static final int ERROR_MSG_BLE_CONNECTION_ERROR = 6;
    /** Added to the SA SDK's error code. */
    public static final int ERROR_SALTO_ERROR_CODE = 1000;
    /** Added to the HF lock's signed result code (-128..127). */
    public static final int ERROR_HAEFELE_ERROR_CODE = 2000;

    /** Seconds a search for a lock may take. */
    public static final int LOCK_SEARCH_TIMEOUT = 10;
    /** Weakest signal (dBm) at which a battery-powered lock is opened. */
    public static final int RSSI_MIN_FOR_OPENING = -90;
    /** AES key (16 bytes) of the MS and SA key blobs. */
    public static final String ENCRYPTION_KEY = "IntercityKey2023";

    /**
     * The outcome of an authentication. 0 means the outcome is not known.
     */
    public static final int AUTH_SUCCESS_UNKNOWN_RESULT = 0;
    public static final int AUTH_SUCCESS_ACCESS_GRANTED = 1;
    public static final int AUTH_SUCCESS_ACCESS_REJECTED = 2;

    public static final String HB_SERVICE_UUID = "6e400001-4846-4c4b-8e4d-48465f4c4f43";
    /** The app writes to it. */
    public static final String HB_CHAR_RX_UUID = "6e400002-4846-4c4b-8e4d-48465f4c4f43";
    /** The lock notifies on it. */
    public static final String HB_CHAR_TX_UUID = "6e400003-4846-4c4b-8e4d-48465f4c4f43";
    /**
     * The standard Client Characteristic Configuration descriptor, which is written to switch
     * notifications on.
     */
    public static final String HB_NOTIFY_UUID = "00002902-0000-1000-8000-00805f9b34fb";

    private Defines() {
    }
}

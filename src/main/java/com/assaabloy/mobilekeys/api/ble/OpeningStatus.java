/*
 * Lists the seven outcomes an opening can end with. BleSessionReport records one of them for each
 * session.
 */
package com.assaabloy.mobilekeys.api.ble;

/**
 * Outcome of an opening.
 */
public enum OpeningStatus {
    SUCCESS,
    REJECTED,
    READER_ANTI_PASSBACK,
    TIMED_OUT,
    READER_FAILURE,
    BUSY,
    BLUETOOTH_COMMUNICATION_FAILED
}

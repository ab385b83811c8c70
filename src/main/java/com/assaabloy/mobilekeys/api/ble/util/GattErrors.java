/*
 * Four static lookups turn raw Bluetooth ints into labels for logging: GATT operation status,
 * connection-change status, profile connection state and connection priority. Each one is a plain
 * switch with a default that appends the decimal value, so every input yields a non-null string
 * and nothing throws. The functions share no state and may be called from any thread.
 */
package com.assaabloy.mobilekeys.api.ble.util;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothProfile;

/**
 * Readable names of GATT status codes, connection states and connection priorities.
 */
public final class GattErrors {
    /**
     * Private constructor: the class holds only static functions and is never instantiated.
     */
    private GattErrors() {
    }

    /**
     * Matches against BluetoothGatt status constants; a status with no case, for example 999,
     * comes back as "GATT_STATUS_999".
     */
    public static String gattStatusToMessage(int status) {
        switch (status) {
            case BluetoothGatt.GATT_SUCCESS:
                return "GATT_SUCCESS";
            case BluetoothGatt.GATT_READ_NOT_PERMITTED:
                return "GATT_READ_NOT_PERMITTED";
            case BluetoothGatt.GATT_WRITE_NOT_PERMITTED:
                return "GATT_WRITE_NOT_PERMITTED";
            case BluetoothGatt.GATT_INSUFFICIENT_AUTHENTICATION:
                return "GATT_INSUFFICIENT_AUTHENTICATION";
            case BluetoothGatt.GATT_REQUEST_NOT_SUPPORTED:
                return "GATT_REQUEST_NOT_SUPPORTED";
            case BluetoothGatt.GATT_INVALID_OFFSET:
                return "GATT_INVALID_OFFSET";
            case BluetoothGatt.GATT_INVALID_ATTRIBUTE_LENGTH:
                return "GATT_INVALID_ATTRIBUTE_LENGTH";
            case BluetoothGatt.GATT_INSUFFICIENT_ENCRYPTION:
                return "GATT_INSUFFICIENT_ENCRYPTION";
            case BluetoothGatt.GATT_CONNECTION_CONGESTED:
                return "GATT_CONNECTION_CONGESTED";
            case BluetoothGatt.GATT_FAILURE:
                return "GATT_FAILURE";
            default:
                return "GATT_STATUS_" + status;
        }
    }

    /**
     * These cases are written as hex literals, not framework constants, and their labels come only
     * from this switch. The default prints decimal, so 0x13 (19) maps to
     * "GATT_CONN_TERMINATE_PEER_USER", while an unlisted 0x22 becomes "GATT_CONN_STATUS_34".
     */
    public static String gattConnectionStatusToMessage(int status) {
        switch (status) {
            case 0x00:
                return "GATT_CONN_OK";
            case 0x08:
                return "GATT_CONN_TIMEOUT";
            case 0x13:
                return "GATT_CONN_TERMINATE_PEER_USER";
            case 0x16:
                return "GATT_CONN_TERMINATE_LOCAL_HOST";
            case 0x3E:
                return "GATT_CONN_FAIL_ESTABLISH";
            case 0x85:
                return "GATT_ERROR";
            default:
                return "GATT_CONN_STATUS_" + status;
        }
    }

    /**
     * Matches against the BluetoothProfile connection state constants; unknown values become
     * "STATE_" plus the number.
     */
    public static String connectionStateToString(int state) {
        switch (state) {
            case BluetoothProfile.STATE_DISCONNECTED:
                return "STATE_DISCONNECTED";
            case BluetoothProfile.STATE_CONNECTING:
                return "STATE_CONNECTING";
            case BluetoothProfile.STATE_CONNECTED:
                return "STATE_CONNECTED";
            case BluetoothProfile.STATE_DISCONNECTING:
                return "STATE_DISCONNECTING";
            default:
                return "STATE_" + state;
        }
    }

    /**
     * Matches against the BluetoothGatt priority constants, such as those passed when requesting a
     * connection priority; unknown values become "CONNECTION_PRIORITY_" plus the number.
     */
    public static String connectionPriorityToString(int priority) {
        switch (priority) {
            case BluetoothGatt.CONNECTION_PRIORITY_BALANCED:
                return "CONNECTION_PRIORITY_BALANCED";
            case BluetoothGatt.CONNECTION_PRIORITY_HIGH:
                return "CONNECTION_PRIORITY_HIGH";
            case BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER:
                return "CONNECTION_PRIORITY_LOW_POWER";
            default:
                return "CONNECTION_PRIORITY_" + priority;
        }
    }
}

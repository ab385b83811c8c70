package com.ixvobex.smartphone_key.receiver;

import android.util.Log;

/**
 * Maps one-byte result codes from the lock, plus local scan, connection and permission outcomes,
 * to named results. Each code is distinct, so lookup by value finds at most one constant, but
 * declaration order decides which matches first if a duplicate is ever added.
 */
public enum LockResult {
    /**
     * The unlock attempt was successful.
     */
    DOORS_OPEN_SUCCESS(0x00),
    /**
     * The door could not be opened.
     */
    DOORS_OPEN_FAILED(0xFE),
    /**
     * The lock was found by the scanner.
     */
    DEVICE_FOUND(0xFF),
    /**
     * The unlock attempt failed: The unlock attempt was rejected due to invalid key.
     */
    INVALID_KEY(0x02),
    /**
     * The unlock attempt failed: The key response had an invalid length.
     */
    INVALID_KEY_RESPONSE_LENGTH(0x03),
    /**
     * The unlock attempt failed: The lock was not found during the scanning phase.
     */
    SCAN_TIMEOUT(0x04),
    /**
     * The unlock attempt failed: Failed to enable notifications and/or indications on the lock.
     */
    ENABLE_NOTIFICATION_TIMEOUT(0x05),
    /**
     * The unlock attempt failed: Timeout on establishing a bluetooth connection with the lock.
     */
    BLE_CONNECTION_TIMEOUT(0x06),
    /**
     * The unlock attempt failed: Generic key result error.
     */
    KEY_RESULT_ERROR(0x07),
    /**
     * The unlock attempt failed: Timeout on waiting for a response from the lock.
     */
    DEVICE_RESPONSE_ERROR(0x08),
    /**
     * The unlock attempt failed: Something went wrong...
     */
    OTHER_ERROR(0x09),
    /**
     * The unlock attempt failed: Something went wrong while discovering the lock's Bluetooth services.
     */
    DISCOVER_SERVICES_ERROR(0x61),
    /**
     * The unlock attempt failed: The key failed to authorize on the lock.
     */
    AUTHORIZATION_FAILED(0x62),
    /**
     * The unlock attempt failed: Bluetooth is disabled on the user's phone.
     */
    BLUETOOTH_DISABLED(0x63),
    /**
     * No permissions for bluetooth  or gps are granted.
     */
    NO_PERMISSIONS(0x64),
    /**
     * Bluetooth is not available on user's phone.
     */
    BLUETOOTH_NOT_AVAILABLE(0x65),
    /**
     * Door open is currently in progress.
     */
    OPEN_IN_PROGRESS(0x66),

    /**
     * Key generation counter value check fail
     */
    INVALID_GENERATION(0x11),

    /**
     * Access zone in key is not valid
     */
    NO_VALID_ACCESS_ZONE(0x12),

    /**
     * Access point in key is not valid
     */
    NO_VALID_ACCESS_POINT(0x13),

    /**
     * Key identification does not match
     */
    ID_DOES_NOT_MATCH(0x14),

    /**
     * SA does not work with such keys
     */
    SA_INVALID(0x15),

    /**
     * key has been running on this PL or PC already
     */
    KEY_ALREADY_USED(0x16),

    /**
     * key is blacklisted
     */
    BLACKLIST_KEY(0x17),

    /**
     * start time in key has not been reached
     */
    START_TIME_NOT_REACHED(0x21),

    /**
     * end time in key has been exceeded
     */
    END_TIME_EXCEEDED(0x22),

    /**
     * time specification in key does not match
     */
    TIME_MASK_NOT_MATCH(0x23),

    /**
     * time model in key is invalid
     */
    INVALID_TIME_MODEL(0x24),

    /**
     * last refresh time was too long ago
     */
    REFRESH_TIME_TOO_LONG_AGO(0x25),

    /**
     * key cannot be used at LLA, because it has been set to not usable while at this location
     */
    KEY_LOCKED(0x26),

    /**
     * lock is in do not disturb mode and this key does not have access to do not disturb
     */
    DND_ACCESS_DENIED(0x31),

    /**
     * lock is in sabotage lockdown
     */
    SABOTAGE_BLOCKED(0x32),

    /**
     * lock is in low battery lockdown
     */
    BATTERY_BLOCKED(0x33),

    /**
     * lock is in permanently locked state
     */
    PERMANENTLY_BLOCKED(0x34),

    /**
     * key does not have privilege to toggle
     */
    NO_TOGGLE_PRIVILEGE(0x35),

    /**
     * The selected key does not have access control.
     */
    NO_ACCESS_CONTROL(0x41),
    /**
     * The selected key does not have the correct RFID tag.
     */
    ERROR_RFID_TAG(0x42),
    /**
     * The selected key does not have the correct format.
     */
    KEY_FORMAT_INVALID(0x43),
    /**
     * The selected key has expired.
     */
    SA_ENTRY_EXPIRED(0x44),
    /**
     * The selected key does not have the correct master operation keys.
     */
    SA_MASTER_OP(0x45),
    /**
     * The selected key does not have authorization
     */
    NO_AUTHORIZATION(0x46),
    /**
     * Invalid timezone
     */
    INVALID_TIMEZONE(0x47),
    /**
     * The unlock attempt failed: CRC was invalid.
     */
    INVALID_CRC(0x01),
    /**
     * Authorization 2 hash is invalid.
     */
    INVALID_AUTHENTICATED_2_CRC(0x67),
    /**
     * Authorization 1 hash is invalid.
     */
    INVALID_AUTHENTICATED_1_CRC(0x68);

    /**
     * Raw code carried to analytics through getValue, so changing a value changes what is logged.
     */
    private final int value;

    LockResult(int value) {
        this.value = value;
    }

    /**
     * Get the corresponding {@link com.ixvobex.smartphone_key.receiver.LockResult} value for a
     * openlock code.
     *
     * @param code openlock code
     * @return LockResult for openlock code.
     */
    public static LockResult getLockResult(int code) {
        // Masks to the low byte so a sign-extended Java byte matches, e.g. (byte)0xFE read as -2
        // becomes 0xFE and maps to DOORS_OPEN_FAILED.
        code &= 0xFF;

        // Linear scan over all constants; values() copies the array on each call, which is cheap
        // at this size.
        for (LockResult result : LockResult.values()) {
            if (code == result.value) {
                return result;
            }
        }
        // Any unmapped code, including values outside every listed constant, is reported to
        // callers as INVALID_KEY rather than failing, so an unknown lock response looks like a
        // rejected key.
        Log.d("LockResult", "unknown lock result code 0x" +
                Integer.toHexString(code) + " - defaulting to 'invalid key'");
        return INVALID_KEY;
    }

    public int getValue() {
        return value;
    }
}

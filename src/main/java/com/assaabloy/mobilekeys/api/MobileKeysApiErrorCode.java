package com.assaabloy.mobilekeys.api;

/**
 * Error codes of {@link MobileKeysException}; they carry the names of the SDK's internal error codes.
 */
public enum MobileKeysApiErrorCode {
    /**
     * The names must match the internal error codes, so renaming a constant breaks that match.
     */
    API_SESSION_CLOSED,
    DATA_STORAGE_DECRYPTION_FAILED,
    DATA_STORAGE_ENCRYPTION_FAILED,
    ENDPOINT_ERROR,
    INTERNAL_ERROR,
    SDK_BUSY,
    SECURE_ELEMENT_ERROR,
    SERVER_COMMUNICATION_FAILED,
    UNKNOWN_ERROR,
    UNKNOWN_INVITATION_CODE
}

package com.assaabloy.mobilekeys.api.internal;

/**
 * The SDK's own error codes.
 */
public enum InternalErrorCode {
    API_SESSION_CLOSED,
    DATA_STORAGE_DECRYPTION_FAILED,
    DATA_STORAGE_ENCRYPTION_FAILED,
    ENDPOINT_ERROR,
    INTERNAL_ERROR,
    SDK_BUSY,
    SECURE_ELEMENT_ERROR,
    SERVER_COMMUNICATION_FAILED,
    UNKNOWN_ERROR,
    UNKNOWN_INVITATION_CODE;

    /**
     * @return the error a server's failing HTTP status stands for: a refused request (4xx) is the
     * endpoint's error, anything else a failed communication
     */
    public static InternalErrorCode fromStatusCode(int httpStatus) {
        // Only 400 to 499 count as the endpoint's; 3xx, 5xx and even a 200 all map to a
        // communication failure.
        return httpStatus >= 400 && httpStatus < 500 ? ENDPOINT_ERROR : SERVER_COMMUNICATION_FAILED;
    }
}

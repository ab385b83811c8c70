package com.assaabloy.mobilekeys.api.ble;

/**
 * What a reader answered at the end of an opening.
 */
public class OpeningResult {
    private final OpeningStatus status;
    private final byte[] data;
    private final OpeningType openingType;

    /**
     * The data array is stored as passed, not copied, so later changes by the caller show through.
     */
    public OpeningResult(OpeningStatus status, byte[] data, OpeningType openingType) {
        this.status = status;
        this.data = data;
        this.openingType = openingType;
    }

    public OpeningStatus getOpeningStatus() {
        return status;
    }
}

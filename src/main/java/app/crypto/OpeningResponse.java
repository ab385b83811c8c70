/*
 * Splits a response into a leading code byte and the bytes after it, and maps the code to an
 * OpeningStatus through one switch that both constructors share.
 */
package app.crypto;

import com.assaabloy.mobilekeys.api.ble.OpeningStatus;

public class OpeningResponse {

    private final byte code;
    private final OpeningStatus status;
    private final byte[] payload;

    public OpeningResponse(byte firstByte) {
        this.code = firstByte;
        this.payload = null;
        this.status = toOpeningStatus(this.code);
    }

    /**
     * Example: {0x01, 0x0A, 0x0B} gives code 1, SUCCESS and payload {0x0A, 0x0B}; a null or empty
     * array gives code -1, hence READER_FAILURE, and an empty payload.
     */
    public OpeningResponse(byte[] payload) {
        this.code = firstByte(payload);
        this.payload = stripHeader(payload);
        this.status = toOpeningStatus(this.code);
    }

    /**
     * Codes 0x04 to 0x06 all become TIMED_OUT, so only getCode tells them apart.
     */
    private OpeningStatus toOpeningStatus(byte code) {
        return switch (code) {
            case 0x01 -> OpeningStatus.SUCCESS;
            case 0x02 -> OpeningStatus.REJECTED;
            case 0x03 -> OpeningStatus.READER_ANTI_PASSBACK;
            case 0x04 -> OpeningStatus.TIMED_OUT;
            case 0x05 -> OpeningStatus.TIMED_OUT;
            case 0x06 -> OpeningStatus.TIMED_OUT;
            case 0x07 -> OpeningStatus.READER_FAILURE;
            default ->
                // Any other value is reported as a reader failure.
                    OpeningStatus.READER_FAILURE;
        };
    }

    /**
     * The result is never null here: a null input or one with fewer than two bytes yields an empty
     * array.
     */
    private byte[] stripHeader(byte[] payload) {
        byte[] strippedPayload = new byte[0];
        if (payload != null && payload.length > 1) {
            strippedPayload = new byte[payload.length - 1];
            for (int i = 1, m = 0; i < payload.length; i++, m++) {
                strippedPayload[m] = payload[i];
            }
        }
        return strippedPayload;
    }

    private byte firstByte(byte[] payload) {
        byte firstByte = -1;
        if (payload != null && payload.length > 0) {
            firstByte = payload[0];
        }
        return firstByte;
    }

    public byte getCode() {
        return this.code;
    }

    public OpeningStatus getStatus() {
        return this.status;
    }

    public boolean isTimeout() {
        return (status == OpeningStatus.TIMED_OUT);
    }

    /**
     * Returns the stored array, not a copy; it is null only when the object was built from a
     * single byte.
     */
    public byte[] getPayload() {
        return this.payload;
    }

}

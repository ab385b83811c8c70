package app.crypto;

/**
 * Stand-in for the card runtime's response APDU (data followed by the two status bytes), which the app's sources do
 * not hold.
 */
public final class ApduResponseData {
    private final byte[] data;

    public ApduResponseData(byte[] data) {
        this.data = data.clone();
    }

    public byte[] getData() {
        return data.clone();
    }
}

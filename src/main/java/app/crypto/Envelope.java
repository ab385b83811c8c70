package app.crypto;

/**
 * The timeouts of a BLE APDU session.
 */
public enum Envelope {
    CONNECTION(0), DISCONNECTION(1), APDU(2), APDU_FRAGMENT(3);

    /**
     * The id is fixed per entry, 0 to 3, and does not change if the entries are reordered.
     */
    public final int id;

    Envelope(int id) {
        this.id = id;
    }
}

package app.crypto;

/**
 * The card manager of the emulated card runtime: installs applets, selects them and routes command APDUs to them.
 */
public interface CardManager {
    ApduResponseData lookupApplet(AppletId appletId) throws StatusException;

    void resetCard();

    /**
     * Only dataLength bytes of data are taken; init is passed on unchanged.
     */
    AppletId createApplet(AppletId appletId, ResponseProcessor processor, byte[] data, short dataLength, byte init) throws StatusException;

    ApduResponseData selectApplet(CryptoOps crypto) throws StatusException;

    EngineBase getAppletState(AppletId appletId);

    ApduResponseData lookupSession(CryptoOps crypto);

    /**
     * Ends the card runtime, unlike resetCard, which only resets the card.
     */
    void shutdown();

    /**
     * Like createApplet but with no install data.
     */
    AppletId createAppletWithoutData(AppletId appletId, ResponseProcessor processor) throws StatusException;

    AppletId createFromData(byte[] data, short offset, byte initFlag);

    void setDebugLevel(byte level);
}

package com.assaabloy.mobilekeys.api;

/**
 * Entry to the SDK: one instance per process, holding the endpoint's keys and the reader connection
 * controller once the SDK has been initialised with them.
 */
public final class MobileKeysApi {
    private static final MobileKeysApi INSTANCE = new MobileKeysApi();

    private volatile MobileKeys mobileKeys;
    private volatile ReaderConnectionController readerConnectionController;

    private MobileKeysApi() {
    }

    public static MobileKeysApi getInstance() {
        return INSTANCE;
    }

    /**
     * Hands the SDK the parts it serves from then on.
     */
    public synchronized void initialize(MobileKeys mobileKeys, ReaderConnectionController readerConnectionController) {
        this.mobileKeys = mobileKeys;
        this.readerConnectionController = readerConnectionController;
    }

    public boolean isInitialized() {
        return mobileKeys != null && readerConnectionController != null;
    }

    public MobileKeys getMobileKeys() {
        return mobileKeys;
    }

    public ReaderConnectionController getReaderConnectionController() {
        return readerConnectionController;
    }
}

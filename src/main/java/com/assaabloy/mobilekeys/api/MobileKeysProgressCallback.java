package com.assaabloy.mobilekeys.api;

/**
 * A {@link MobileKeysCallback} that also hears of the steps of a transaction.
 */
public interface MobileKeysProgressCallback extends MobileKeysCallback {
    /**
     * Each event names the server command step through its ProgressType.
     */
    void handleMobileKeysTransactionProgress(ProgressEvent event);
}

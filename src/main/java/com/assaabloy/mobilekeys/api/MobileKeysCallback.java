package com.assaabloy.mobilekeys.api;

/**
 * Result of an asynchronous Mobile Keys transaction.
 */
public interface MobileKeysCallback {
    /**
     * One of these two methods reports the outcome; the exception carries the error code.
     */
    void handleMobileKeysTransactionCompleted();

    void handleMobileKeysTransactionFailed(MobileKeysException e);
}

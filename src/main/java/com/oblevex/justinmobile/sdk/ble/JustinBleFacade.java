package com.oblevex.justinmobile.sdk.ble;

import com.oblevex.justinmobile.sdk.common.LockOpeningParams;
import com.oblevex.justinmobile.sdk.model.MobileKey;

/**
 * This is the facade that gives access to the BLE lock opening feature of the JustinMobile SDK.
 */
public interface JustinBleFacade {

    /**
     * Starts the lock opening BLE workflow by using a MobileKey retriever, customised by the
     * given lock opening parameters.
     *
     * @param mobileKeyRetriever The object that is responsible for providing the appropriate
     *                           Mobile Key for a specific Lock.
     * @param resultCallback     The object that will be notified of the result of the opening
     *                           process and of the discovery of the Lock.
     * @param lockOpeningParams  The parameters that will customize the lock opening process (see
     *                           {@link LockOpeningParams}
     *                           for a description of the options)
     */
    void startLockOpening(IJustinBleMobileKeyRetriever mobileKeyRetriever,
            IJustinBleResultAndDiscoverCallback resultCallback,
            LockOpeningParams lockOpeningParams);


    /**
     * Starts the lock opening BLE workflow by using an already known MobileKey, customised by
     * the given lock opening parameters.
     *
     * @param mobileKey        The Mobile Key to be used during the whole opening process.
     * @param resultCallback   The object that will be notified of the result of the opening process.
     * @param lockOpeningParams The parameters that will customize the lock opening process (see
     *                           {@link LockOpeningParams} for a description of the options)
     */
    void startLockOpening(MobileKey mobileKey,
            IJustinBleResultCallback resultCallback,
            LockOpeningParams lockOpeningParams);

    /**
     * Starts the lock opening BLE workflow by using an already known MobileKey.
     *
     * @param mobileKey      The Mobile Key to be used during the whole opening process.
     * @param resultCallback The object that will be notified of the result of the opening
     *                       process and of the discovery of the Lock.
     */
    void startLockOpening(MobileKey mobileKey,
            IJustinBleResultAndDiscoverCallback resultCallback);


    /**
     * Starts the lock opening BLE workflow by using a MobileKey retriever.
     *
     * @param mobileKeyRetriever The object that is responsible for providing the appropriate
     *                           Mobile Key for a specific Lock.
     * @param resultCallback     The object that will be notified of the result of the opening
     *                           process and of the discovery of the Lock.
     */
    void startLockOpening(IJustinBleMobileKeyRetriever mobileKeyRetriever,
            IJustinBleResultAndDiscoverCallback resultCallback);


    /**
     * Starts the lock opening BLE workflow by using an already known MobileKey.
     *
     * @param mobileKey      The Mobile Key to be used during the whole opening process.
     * @param resultCallback The object that will be notified of the result of the opening process.
     */
    void startLockOpening(MobileKey mobileKey,
            IJustinBleResultCallback resultCallback);

    /**
     * Starts the lock opening BLE workflow by using an already known MobileKey, customised by
     * the given lock opening parameters.
     *
     * @param mobileKey        The Mobile Key to be used during the whole opening process.
     * @param resultCallback   The object that will be notified of the result of the opening
     *                         process and of the discovery of the Lock.
     * @param lockOpeningParams The parameters that will customize the lock opening process (see
     * {@link LockOpeningParams} for a description of the options)
     */
    void startLockOpening(MobileKey mobileKey,
            IJustinBleResultAndDiscoverCallback resultCallback,
            LockOpeningParams lockOpeningParams);

    /**
     * Starts the opening BLE workflow by using a MobileKey retriever, customised by the given
     * lock opening parameters.
     *
     * @param mobileKeyRetriever The object that is responsible for providing the appropriate
     *                           Mobile Key for a specific Lock.
     * @param resultCallback     The object that will be notified of the result of the opening
     *                           process and of the discovery of the Lock.
     * @param lockOpeningParams  The parameters that will customize the lock opening process (see
     *                           {@link LockOpeningParams}
     *                           for a description of the options)
     */
    void startOpening(IJustinBleMobileKeyRetriever mobileKeyRetriever,
            IJustinBleResultAndDiscoverCallbacks resultCallback,
            LockOpeningParams lockOpeningParams);


    /**
     * Starts the opening BLE workflow by using an already known MobileKey.
     *
     * @param mobileKey      The Mobile Key to be used during the whole opening process.
     * @param resultCallback The object that will be notified of the result of the opening process.
     */
    void startOpening(MobileKey mobileKey,
            IJustinBleResultCallbacks resultCallback);

    /**
     * Starts the opening BLE workflow by using an already known MobileKey, customised by the
     * given lock opening parameters.
     *
     * @param mobileKey        The Mobile Key to be used during the whole opening process.
     * @param resultCallback   The object that will be notified of the result of the opening process.
     * @param lockOpeningParams The parameters that will customize the lock opening process (see
     * {@link LockOpeningParams} for a description of the options)
     */
    void startOpening(MobileKey mobileKey,
            IJustinBleResultCallbacks resultCallback,
            LockOpeningParams lockOpeningParams);

    /**
     * Starts the opening BLE workflow by using a MobileKey retriever.
     *
     * @param mobileKeyRetriever The object that is responsible for providing the appropriate
     *                           Mobile Key for a specific Lock.
     * @param resultCallback     The object that will be notified of the result of the opening
     *                           process and of the discovery of the Lock.
     */
    void startOpening(IJustinBleMobileKeyRetriever mobileKeyRetriever,
            IJustinBleResultAndDiscoverCallbacks resultCallback);


    /**
     * Starts the opening BLE workflow by using an already known MobileKey.
     *
     * @param mobileKey      The Mobile Key to be used during the whole opening process.
     * @param resultCallback The object that will be notified of the result of the opening
     *                       process and of the discovery of the Lock.
     */
    void startOpening(MobileKey mobileKey,
            IJustinBleResultAndDiscoverCallbacks resultCallback);

    /**
     * Starts the opening BLE workflow by using an already known MobileKey, customised by the
     * given lock opening parameters.
     *
     * @param mobileKey        The Mobile Key to be used during the whole opening process.
     * @param resultCallback   The object that will be notified of the result of the opening
     *                         process and of the discovery of the Lock.
     * @param lockOpeningParams The parameters that will customize the lock opening process (see
     * {@link LockOpeningParams} for a description of the options)
     */
    void startOpening(MobileKey mobileKey,
            IJustinBleResultAndDiscoverCallbacks resultCallback,
            LockOpeningParams lockOpeningParams);
}

/*
 * Keeps one process-wide facade over the mobile keys SDK. The first getInstance call builds the
 * scan, NFC and network settings and initialises MobileKeysApi with them; later calls return that
 * same facade and leave their arguments unused. setUpCheck and setUpEndpoint reach the endpoint
 * through keysManager and answer only through the delegate fixed at that first call.
 * updateServiceCodes rewrites, in place, the map object that was handed to the scan configuration.
 * getMobileKeys and getReaderConnectionController pass straight through to the SDK.
 */
package com.alrivo.smartLockModule.assaabloy;

import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import app.crypto.AdvertisingData;
import app.crypto.BaseKeysManager;

import com.alrivo.intercity.BuildConfig;
import com.alrivo.smartLockModule.Defines;
import com.alrivo.smartLockModule.LockManagerDelegate;
import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.MobileKeysApi;
import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.ReaderConnectionController;
import com.assaabloy.mobilekeys.api.ble.BluetoothMode;
import com.assaabloy.mobilekeys.api.ble.OpeningTrigger;
import com.assaabloy.mobilekeys.api.ble.OpeningTriggerMediator;
import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.assaabloy.mobilekeys.api.ble.util.UuidPair;
import com.assaabloy.mobilekeys.api.hce.NfcParameters;
import com.assaabloy.mobilekeys.api.network.NetworkParameters;

import java.util.EnumSet;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The app's access to the AS-family mobile keys: initialises the SDK once, with the first activity and delegate, and
 * reports the endpoint's setup to that delegate (lockIsActive when it is ready, keyIsNotFound when it is not set up,
 * lockDidError when setting it up fails).
 */
public class MobileKeysApiFacade {
    private static final String TAG = MobileKeysApiFacade.class.getSimpleName();
    /** The AS locks' GATT service and characteristic; the last six hex digits carry the lock service code. */
    private static final String LOCK_SERVICE_UUID_BASE = "8d6f0000-a1b2-4c3d-9e8f-000000";
    /**
     * Built the same way as the service base; updateServiceCodes turns each code into a matching
     * service and characteristic pair.
     */
    private static final String LOCK_CHARACTERISTIC_UUID_BASE = "8d6f0001-a1b2-4c3d-9e8f-000000";

    /**
     * Set once, under the class lock in getInstance, and never reset.
     */
    private static MobileKeysApiFacade instance;
    private final LockManagerDelegate delegate;
    /**
     * Keyed by lock service code. This same map object goes into the ScanConfiguration, so it is
     * only ever cleared and refilled, never replaced.
     */
    private final Map<Integer, UuidPair> lockServiceCodeUuids = new ConcurrentHashMap<>();

    private MobileKeysApiFacade(AppCompatActivity activity, LockManagerDelegate delegate) {
        this.delegate = delegate;
        ScanConfiguration scanConfiguration = new ScanConfiguration(
                new OpeningTriggerMediator(OpeningTrigger.ConnectionMode.BLE_ONLY, null, false,
                        EnumSet.of(OpeningType.PROXIMITY), 3000),
                BluetoothMode.CENTRAL, false, true, lockServiceCodeUuids, null, null);
        // Runs once per process, with the activity passed to the first getInstance call.
        MobileKeysApi.getInstance().initialize(activity,
                new ApiConfiguration(BuildConfig.APPLICATION_ID, "Intercity"), scanConfiguration,
                new NfcParameters(1, 2000, 0, false, () -> true),
                new NetworkParameters(5000, 5000));
    }

    /**
     * Synchronized so that two first calls cannot both construct and initialise; once the facade
     * is built, the activity and delegate passed here are ignored.
     */
    public static synchronized MobileKeysApiFacade getInstance(AppCompatActivity activity, LockManagerDelegate delegate) {
        if (instance == null) {
            instance = new MobileKeysApiFacade(activity, delegate);
        }
        return instance;
    }

    public void setUpCheck(AppCompatActivity activity) {
        try {
            // Only a MobileKeysException from this check becomes lockDidError; a true result
            // reports lockIsActive and false reports keyIsNotFound.
            if (keysManager().isEndpointSetup()) {
                delegate.lockIsActive();
            } else {
                delegate.keyIsNotFound(Defines.ERROR_MSG_KEY_NOT_FOUND);
            }
        } catch (MobileKeysException e) {
            Log.e(TAG, "setup check failed: " + e.getErrorCode());
            delegate.lockDidError(Defines.ERROR_MSG_INTERNAL_ERROR);
        }
    }

    /** Sets the endpoint up with the invitation token, then fetches its keys. */
    public void setUpEndpoint(String token) {
        // Runs in two steps. The anonymous Result overrides only completion, to start
        // endpointUpdate, so lockIsActive is reported after the update rather than after setup. A
        // failure in either step reaches the inherited failed handler.
        keysManager().endpointSetup(new Result() {
            @Override
            public void handleMobileKeysTransactionCompleted() {
                keysManager().endpointUpdate(new Result());
            }
        }, token);
    }

    public MobileKeys getMobileKeys() throws MobileKeysException {
        return MobileKeysApi.getInstance().getMobileKeys();
    }

    /** Limits reader scanning to the locks of these service codes. */
    public void updateServiceCodes(int[] serviceCodes) {
        // Clearing first drops codes that are no longer listed. An empty array leaves no codes,
        // and a repeated code just overwrites its own entry.
        lockServiceCodeUuids.clear();
        for (int code : serviceCodes) {
            lockServiceCodeUuids.put(code, new UuidPair(AdvertisingData.buildServiceUuid(LOCK_SERVICE_UUID_BASE, code),
                    AdvertisingData.buildServiceUuid(LOCK_CHARACTERISTIC_UUID_BASE, code)));
        }
    }

    public ReaderConnectionController getReaderConnectionController() {
        return MobileKeysApi.getInstance().getReaderConnectionController();
    }

    /**
     * The SDK's MobileKeys object is cast to BaseKeysManager; any other type fails here with
     * ClassCastException.
     */
    private BaseKeysManager keysManager() {
        return (BaseKeysManager) MobileKeysApi.getInstance().getMobileKeys();
    }

    /** Reports the end of a setup step to the delegate. */
    private class Result implements MobileKeysCallback {
        @Override
        public void handleMobileKeysTransactionCompleted() {
            delegate.lockIsActive();
        }

        /**
         * The SDK error code goes only to the log, and the delegate gets the generic internal
         * error.
         */
        @Override
        public void handleMobileKeysTransactionFailed(MobileKeysException e) {
            Log.e(TAG, "endpoint setup failed: " + e.getErrorCode());
            delegate.lockDidError(Defines.ERROR_MSG_INTERNAL_ERROR);
        }
    }
}

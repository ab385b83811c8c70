/*
 * Decrypts an encrypted mobile key and hands it to a BLE SDK to open a lock, reporting progress
 * and results through a LockManagerDelegate. Callers get the singleton with getInstance, call init
 * to store the delegate, then call openLock; the SDK callbacks reach the delegate through the
 * static instance. A Handler timeout posted before startOpening reports that no lock was found,
 * unless a success, a failure or an SDK exception cancels it first.
 */
package com.alrivo.smartLockModule;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import com.alrivo.smartLockModule.encoding.AES;
import com.alrivo.smartLockModule.haefele.BluetoothUtils;
import com.oblevex.justinmobile.sdk.ble.IJustinBleResultAndDiscoverCallbacks;
import com.oblevex.justinmobile.sdk.ble.JustinBle;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;
import com.oblevex.justinmobile.sdk.model.MobileKey;
import com.oblevex.justinmobile.sdk.model.Result;

public class SALockManager {

    private static final String TAG = SALockManager.class.getSimpleName();

    private LockManagerDelegate callback;
    private BluetoothUtils bleUtils;
    private static SALockManager instance;
    private JustinBle justinBle;

    /**
     * Private, so instances come only from getInstance.
     */
    private SALockManager() {

    }

    public static SALockManager getInstance() {
        if (instance == null) instance = new SALockManager();

        return instance;
    }

    /**
     * Replaces the delegate on the shared instance and returns that instance, so the calls can be
     * chained; it has to run before openLock, since every result path calls methods on callback.
     */
    public SALockManager init(LockManagerDelegate callback) {
        this.callback = callback;
        return instance;
    }

    public void openLock(String encryptedKey, Activity activity) {
        // The SDK object gets the application context, while BluetoothUtils gets the activity
        // itself.
        Context context = activity.getApplicationContext();

        try {
            AES mAes = new AES();
            mAes.setKey(Defines.ENCRYPTION_KEY.getBytes("UTF-8"));
            byte[] keyBytes = mAes.decript(Base64.decode(encryptedKey, Base64.DEFAULT));
            // new String(keyBytes) uses the platform default charset, UTF-8 on Android; control
            // characters U+0000 to U+001F are then removed, so "K1\0\0" becomes "K1".
            String key = new String(keyBytes).replaceAll("[\0-\u001F]", "");
            this.bleUtils = new BluetoothUtils(activity, Defines.RSSI_MIN_FOR_OPENING, -70);

            boolean bleAvail = this.bleUtils.isBluetoothOn();
            boolean bleSupported = this.bleUtils.isBluetoothLeSupported();

            // The two flags above were read before this prompt, so enabling Bluetooth here still
            // leads to ERROR_MSG_BLE_DISABLED on this call.
            bleUtils.askUserToEnableBluetoothIfNeeded();
            if (bleAvail && bleSupported) {
                Log.i(TAG, "start opening lock");
                // new Handler() needs a Looper on the calling thread; without one it throws, and
                // the outer catch reports ERROR_MSG_INTERNAL_ERROR.
                final Handler handler = new Handler();
                try {
                    // Created once and reused by later openLock calls.
                    if (justinBle == null) {

                        justinBle = new JustinBle(context);
                    }
                    // The timeout is LOCK_SEARCH_TIMEOUT seconds converted to milliseconds, so a
                    // value of 10 gives 10000 ms.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            instance.callback.lockDidError(Defines.ERROR_MSG_BLE_NOT_FOUND_NEARBY);
                        }
                    }, Defines.LOCK_SEARCH_TIMEOUT * 1000);


                    MobileKey mobileKey = new MobileKey(key);
                    justinBle.startOpening(mobileKey, new IJustinBleResultAndDiscoverCallbacks() {
                        @Override
                        public void onSuccess(Result result) {
                            // Clearing every pending post on this handler cancels the search
                            // timeout.
                            handler.removeCallbacksAndMessages(null);

                            // Only these three op results are mapped; any other value leads to no
                            // delegate call.
                            if (result.getOpResult() == Defines.AUTH_SUCCESS_UNKNOWN_RESULT) {
                                instance.callback.lockDidError(Defines.ERROR_MSG_INTERNAL_ERROR);
                            } else if (result.getOpResult() == Defines.AUTH_SUCCESS_ACCESS_GRANTED) {
                                instance.callback.lockIsOpen();
                            } else if (result.getOpResult() == Defines.AUTH_SUCCESS_ACCESS_REJECTED) {
                                instance.callback.lockDidError(Defines.ERROR_MSG_KEY_INVALID);
                            }
                        }

                        @Override
                        public void onPeripheralFound() {
                            instance.callback.lockIsOpening();
                        }

                        @Override
                        public void onFailure(JustinException e) {
                            handler.removeCallbacksAndMessages(null);
                            System.out.println(e);
                            // The SDK error code is shifted by a fixed Defines offset, so code 5
                            // arrives as 5 plus that offset; only this path sends lockIsActive
                            // after the error.
                            instance.callback.lockDidError(e.getErrorCode() + Defines.ERROR_SALTO_ERROR_CODE);
                            instance.callback.lockIsActive();
                        }
                    });
                } catch (JustinException e) {
                    // Thrown synchronously by the SDK constructor or by startOpening; the timeout
                    // is cancelled here too, but lockIsActive is not sent.
                    e.printStackTrace();
                    handler.removeCallbacksAndMessages(null);
                    callback.lockDidError(e.getErrorCode() + Defines.ERROR_SALTO_ERROR_CODE);
                }
            } else {
                Log.i(TAG, "bluetooth not enabled by user or not supported by device...");
                callback.lockDidError(Defines.ERROR_MSG_BLE_DISABLED);
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.callback.lockDidError(Defines.ERROR_MSG_INTERNAL_ERROR);
        }
    }
}

/*
 * Looks up and opens smart-lock mobile keys for one organisation through a shared
 * MobileKeysApiFacade, and reports every outcome to a LockManagerDelegate. A single instance is
 * reused, and each getInstance call swaps in the latest delegate, so results go to whoever asked
 * last. getKeyName checks stored keys against a door or reservation and answers with keyIsFound or
 * keyIsNotFound. openLock starts a foreground reader scan, arms a timeout and leaves the outcome
 * to a ReaderConnectionListenerImpl. Both paths first narrow the key lookup to the organisation's
 * service code.
 */
package com.alrivo.smartLockModule;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.NotificationCompat;

import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.MobileKeysApiErrorCode;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.ReaderConnectionController;
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionCallback;
import com.alrivo.intercity.R;
import com.alrivo.smartLockModule.assaabloy.MobileKeysApiFacade;
import com.alrivo.smartLockModule.assaabloy.ReaderConnectionListenerImpl;

import java.util.List;
import java.util.Objects;

class ASLockManager {

    /**
     * Process-wide singleton, built once from the first activity and delegate passed to
     * getInstance; later calls reuse its facade.
     */
    private static ASLockManager instance = null;
    private static final String TAG = ASLockManager.class.getSimpleName();
    private static final int RETRY_LIMIT = 5;
    private MobileKeysApiFacade mobileKeysApi = null;
    private LockManagerDelegate callback;
    /**
     * Count of SDK_BUSY retries in getKeyName, shared across calls and set back to zero when
     * retrying gives up.
     */
    private int retryCount;
    /**
     * Receiver wrapper from the most recent openLock, kept so the next call can unregister it
     * before registering a new one.
     */
    private ReaderConnectionCallback readerConnectionCallback;

    private ASLockManager(MobileKeysApiFacade api) {
        mobileKeysApi = api;
    }

    /**
     * Creates the facade only on the first call, but replaces the delegate on every call, so
     * callbacks always reach the most recent caller.
     */
    public static ASLockManager getInstance(AppCompatActivity activity, LockManagerDelegate delegate) {
        if (instance == null) {
            instance = new ASLockManager(MobileKeysApiFacade.getInstance(activity, delegate));
        }

        instance.callback = delegate;

        return instance;
    }

    void checkIfSetup(AppCompatActivity activity) {
        Log.v(TAG, "Called: checkIfSetup");
        mobileKeysApi.setUpCheck(activity);
    }

    void setup(String token, AppCompatActivity activity) {
        Log.v(TAG, "Called: setup");
        mobileKeysApi.setUpEndpoint(token);
    }

    /**
     * Reports keyIsFound(callbackString) when a stored key's label belongs to orgId and either its
     * card number equals keyName or its door list covers doorId; otherwise it reports
     * keyIsNotFound(0). Labels are read as "doors#orgId", where doors is a comma list of single
     * ids or inclusive ranges. Example: label "1,4-6#42" with orgId 42 and doorId 5 splits into
     * "1,4-6" and "42", then "4-6" yields 4 and 5, which matches.
     */
    void getKeyName(int orgId, int doorId, String keyName, String callbackString, AppCompatActivity activity) {
        Log.v(TAG, String.format("CALLED: getKeyName \nExtID: %d, lockExtID: %d and ResID: %s", orgId, doorId, keyName));

        try {
            // Restrict the key lookup to the organisation's service code.
            int[] serviceCodes = new int[1];
            serviceCodes[0] = orgId;

            MobileKeys mobileKeys = mobileKeysApi.getMobileKeys();
            mobileKeysApi.updateServiceCodes(serviceCodes);

            if (mobileKeys == null) {
                Log.e(TAG, "Keys are empty");
                callback.keyIsNotFound(0);
                return;
            }

            List<MobileKey> mobileKeysList = mobileKeys.listMobileKeys();

            if (mobileKeysList == null || mobileKeysList.size() == 0) {
                Log.e(TAG, "Keys are empty");
                callback.keyIsNotFound(0);
                return;
            }

            Log.d(TAG, "Key count: " + mobileKeysList.size());

            for (MobileKey mk : mobileKeysList) {

                Log.d(TAG, "Key: " + mk + "\nLabel: " + mk.getLabel() + "\nDescription: " + mk.getCardNumber());

                // A label without '#' gives a single part and is skipped by the length check
                // below.
                String[] keyLabelComp = mk.getLabel().split("#");

                if (keyLabelComp.length >= 2) {
                    int organisationId = Integer.parseInt(keyLabelComp[1]);

                    if (organisationId == orgId) {

                        // A card number equal to keyName wins without looking at the door list.
                        if (mk.getCardNumber().equals(keyName)) {
                            Log.d(TAG, "reservationId match!");
                            callback.keyIsFound(callbackString);
                            return;
                        } else {
                            String[] labelComp = keyLabelComp[0].split(",");

                            for (String doorValue : labelComp) {
                                if (doorValue.contains("-")) {
                                    // Only well-formed "start-end" pairs are scanned; a range
                                    // whose start exceeds its end never iterates.
                                    String[] doorRangeArr = doorValue.split("-");
                                    if (doorRangeArr.length == 2) {
                                        int rangeStart = Integer.parseInt(doorRangeArr[0]);
                                        int rangeEnd = Integer.parseInt(doorRangeArr[1]);
                                        for (int doorRange = rangeStart; doorRange <= rangeEnd; doorRange++) {
                                            Log.d(TAG, "doorRange: " + doorRange);
                                            if (doorRange == doorId) {
                                                Log.d(TAG, "doorRange match");
                                                callback.keyIsFound(callbackString);
                                                return;
                                            }
                                        }
                                    }
                                } else {
                                    int doorIdKey = Integer.parseInt(doorValue);
                                    if (doorIdKey == doorId) {
                                        Log.d(TAG, "doorValue match");
                                        callback.keyIsFound(callbackString);
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            // Reached when no key matched; keyIsNotFound carries 0 here, as on every other path in
            // this class.
            callback.keyIsNotFound(0);

        } catch (MobileKeysException e) {
            Log.e(TAG, "failed to find mobile keys: " + e.getErrorCode());

            // SDK_BUSY errors re-run the whole lookup up to RETRY_LIMIT (5) times, and the
            // post-increment logs the count before it rises. Example: the first busy error logs
            // retries=0, the count becomes 1 and the call recurses. Any other error, or a busy
            // error once the count reaches 5, reports not-found and resets the count.
            if ((e.getErrorCode() == MobileKeysApiErrorCode.SDK_BUSY) && (retryCount < RETRY_LIMIT)) {
                Log.d(TAG, "RETRY: getKeyName -> retries=" + retryCount++);
                getKeyName(orgId, doorId, keyName, callbackString, activity);
            } else {
                callback.keyIsNotFound(0);
                retryCount = 0;
            }
        }
    }

    /**
     * Starts an unlock attempt. It stops with an error if Bluetooth had to be requested and
     * reports key-not-found when no keys exist. Otherwise it calls lockIsOpening and starts a
     * foreground scan whose result arrives through the registered listener or the timeout task.
     */
    void openLock(String callbackString, int orgId, AppCompatActivity activity) {
        Log.d(TAG, "CALLED: openLock\n with key: " + callbackString + " and org id " + orgId);

        // True means an enable request was just shown to the user, so the scan cannot start yet; a
        // device without Bluetooth LE returns false and continues.
        if (BluetoothUtils.askUserToEnableBluetoothIfNeeded(activity)) {
            callback.lockDidError(Defines.ERROR_MSG_BLE_DISABLED);
            return;
        }

        // Unregistering the previous call's receiver keeps repeated openLock calls from leaving
        // more than one registered.
        if (readerConnectionCallback != null) {
            readerConnectionCallback.unregisterReceiver();
        }
        readerConnectionCallback = new ReaderConnectionCallback(activity);

        try {
            // Restrict the key lookup to the organisation's service code.
            int[] serviceCodes = new int[1];
            serviceCodes[0] = orgId;

            MobileKeys mobileKeys = mobileKeysApi.getMobileKeys();
            mobileKeysApi.updateServiceCodes(serviceCodes);

            if (mobileKeys == null) {
                Log.e(TAG, "Keys are empty");
                callback.lockDidError(Defines.ERROR_MSG_KEY_NOT_FOUND);
                return;
            }

            List<MobileKey> mobileKeysList = mobileKeys.listMobileKeys();

            if (mobileKeysList == null || mobileKeysList.size() == 0) {
                Log.e(TAG, "Keys are empty");
                callback.lockDidError(Defines.ERROR_MSG_KEY_NOT_FOUND);
                return;
            }

            callback.lockIsOpening();

            // Declared final so the anonymous timeout task can capture it.
            final ReaderConnectionController connectionController = mobileKeysApi.getReaderConnectionController();

            //RUNNABLE FOR TIMEOUT
            Runnable timeoutTask = new Runnable() {
                @Override
                public void run() {
                    Log.v(TAG, "OpenLock TIMED OUT!");
                    callback.lockDidError(Defines.ERROR_MSG_BLE_NOT_FOUND_NEARBY);

                    Log.d(TAG, "Stop scanning");
                    connectionController.stopScanning();
                }
            };

            //INIT HANDLER FOR TIMEOUT -> AND POST RUNNABLE
            Handler handler = new Handler();
            // The timeout constant is multiplied by 1000 because postDelayed takes milliseconds; a
            // value of 10 waits 10,000 ms. The no-argument Handler runs the task on the calling
            // thread's Looper.
            handler.postDelayed(timeoutTask, Defines.LOCK_SEARCH_TIMEOUT * 1000);

            //CREATE NOTIFICATION FOR FOREGROUND SERVICE
            NotificationChannel notificationChannel = null;
            // Notification channels exist only from Android 8.0 (API 26), so earlier versions
            // build the notification without one. The channel id must match the one given to the
            // builder below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                notificationChannel = new NotificationChannel("AssaOpenLockNotificationChannel", "Assa_OpenLock_Channel", NotificationManager.IMPORTANCE_LOW);
                NotificationManager notificationService = Objects.requireNonNull(activity.getApplicationContext().getSystemService(NotificationManager.class));
                notificationService.createNotificationChannel(notificationChannel);
            }

            // Foreground scanning needs a visible notification; VISIBILITY_SECRET keeps it off the
            // lock screen.
            Notification notification =
                    new NotificationCompat.Builder(activity.getApplicationContext(), "AssaOpenLockNotificationChannel")
                            .setSmallIcon(R.drawable.ic_launcher)
                            .setContentTitle("Opening Door by ASSA")
                            .setOnlyAlertOnce(true)
                            .setVisibility(NotificationCompat.VISIBILITY_SECRET)
                            .build();

            // The listener gets the controller, the handler with its pending timeout task, and the
            // delegate, so connection events are handled alongside the armed timeout.
            ReaderConnectionListenerImpl connectionListener = new ReaderConnectionListenerImpl(connectionController, handler, timeoutTask, this.callback);

            // Registered before the scan starts, so events from the scan reach the listener.
            readerConnectionCallback.registerReceiver(connectionListener);

            connectionController.startForegroundScanning(notification);

        } catch (MobileKeysException e) {
            // A key-store error here is reported as keyIsNotFound rather than lockDidError, and is
            // not retried.
            Log.e(TAG, "failed to find mobile keys: " + e.getErrorCode());
            callback.keyIsNotFound(0);
        }
    }

}

/*
 * Decrypts a per-reservation key and starts a Bluetooth LE door opening through the mstblelib
 * classes, then turns that library's local broadcasts into calls on a LockManagerDelegate.
 * initWithDelegate must run first: it creates the shared instance, one static receiver and one
 * static intent filter, and stores the delegate. openLock builds the key, BLE helper and interface
 * objects, registers the receiver with LocalBroadcastManager on its first successful pass, and
 * then calls mstOpenDoor. The receiver always reports to the delegate held by _sharedInstance, so
 * whoever last called initWithDelegate gets every later event.
 */
package com.alrivo.smartLockModule;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alrivo.smartLockModule.encoding.AES;
import com.alrivo.smartLockModule.mstblelib.MSTBleInterface;
import com.alrivo.smartLockModule.mstblelib.MSTBleUtils;
import com.alrivo.smartLockModule.mstblelib.MSTsmartkey;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public class MSLockManager {
    /**
     * Set once by initWithDelegate and reused afterwards; the static receiver reaches the delegate
     * only through this field.
     */
    static MSLockManager _sharedInstance;
    private static final String TAG = MSLockManager.class.getSimpleName();
    private Activity cActivity;
    /**
     * Static, so the receiver is registered at most once per process however many openLock calls
     * reach the opening branch; nothing in this class clears it.
     */
    private static boolean didRegisterBroadcastReceiver = false;
    private static IntentFilter MSTBleStatusIntentFilter;
    private static BroadcastReceiver MSTBleStatusChangeReceiver;
    private static final String DEVUID = "YOUR_DEVICE_REGISTRATION_TOKEN";
    private MSTsmartkey mstSmartkey;
    private MSTBleUtils mBleUtils;
    private MSTBleInterface mstBleInterface;
    /**
     * Replaced on each initWithDelegate call; openLock and the receiver both report through it, so
     * it has to be set before openLock runs.
     */
    private LockManagerDelegate delegate;


    /**
     * Creates the singleton, receiver and filter only while they are null, so repeated calls keep
     * the same objects and only swap the delegate, returning the same instance each time.
     */
    public static MSLockManager initWithDelegate(LockManagerDelegate delegate) {
        if (_sharedInstance == null) {
            _sharedInstance = new MSLockManager();
        }
        if (MSTBleStatusChangeReceiver == null) {
            MSTBleStatusChangeReceiver = createNewBroadcastReceiver();
        }
        if (MSTBleStatusIntentFilter == null) {
            MSTBleStatusIntentFilter = MSLockManager.makeGattUpdateIntentFilter();
        }
        _sharedInstance.delegate = delegate;
        return _sharedInstance;
    }

    /**
     * reservationJson must be JSON with a "reservationID" string. encryptedKey is Base64 AES ciphertext
     * holding the key. Every exception, including bad JSON, bad Base64 or a failed decrypt, is
     * reported as ERROR_MSG_INTERNAL_ERROR.
     */
    public void openLock(String encryptedKey, String lockUID, String reservationJson, Activity cActivity) {
        // The activity is kept so that the BLE helper, the interface and the receiver registration
        // all use the caller's current activity.
        this.cActivity = cActivity;
        try {
            JSONObject reservation = new JSONObject(reservationJson);
            // The reservation ID's UTF-8 bytes, not the string itself, go to MSTsmartkey together
            // with the decrypted key.
            byte[] reservationNumber = reservation.getString("reservationID").getBytes("UTF-8");
            AES mAes = new AES();
            mAes.setKey(Defines.ENCRYPTION_KEY.getBytes("UTF-8"));
            byte[] keyBytes = mAes.decript(Base64.decode(encryptedKey, Base64.DEFAULT));
            // Removes every character from U+0000 to U+001F, such as trailing NUL bytes, from the
            // decrypted text; for example "AB12\0\0\0" becomes "AB12".
            String key = new String(keyBytes, StandardCharsets.UTF_8).replaceAll("[\0-\u001F]", "");
            // Each call builds fresh key, BLE helper and interface objects, so no object from an
            // earlier attempt is carried over.
            this.mstSmartkey = new MSTsmartkey(key, reservationNumber);
            this.mBleUtils = new MSTBleUtils(this.cActivity, Defines.RSSI_MIN_FOR_OPENING, -70);
            this.mstBleInterface = new MSTBleInterface(this.mBleUtils, this.cActivity, this.mstSmartkey);
            if(this.mstSmartkey.valid()) {
                Log.i(TAG, "Key is valid");

                // Both flags are read before askUserToEnableBluetoothIfNeeded, so if the user
                // turns Bluetooth on from that prompt, this call still takes the else branch and
                // reports ERROR_MSG_BLE_DISABLED; a later openLock call is needed to open.
                boolean bleAvail = this.mBleUtils.isBluetoothOn();
                boolean bleSupported = this.mBleUtils.isBluetoothLeSupported();
                this.mBleUtils.askUserToEnableBluetoothIfNeeded();
                if (bleAvail && bleSupported) {
                    Log.i(TAG, "start opening lock");
                    // The receiver is registered before mstOpenDoor so that broadcasts sent while
                    // opening reach the delegate.
                    if (!didRegisterBroadcastReceiver) {
                        LocalBroadcastManager.getInstance(this.cActivity).registerReceiver(MSTBleStatusChangeReceiver, MSTBleStatusIntentFilter);
                        didRegisterBroadcastReceiver = true;
                    }
                    this.mstBleInterface.mstOpenDoor();
                } else {
                    Log.i(TAG, "bluetooth not enabled by user or it will not support by device...");
                    this.delegate.lockDidError(Defines.ERROR_MSG_BLE_DISABLED);
                }
            } else {
                Log.i(TAG, "invalid mobile key");
                this.delegate.lockDidError(Defines.ERROR_MSG_KEY_INVALID);
            }
        } catch (Exception e) {
            e.printStackTrace();
            this.delegate.lockDidError(Defines.ERROR_MSG_INTERNAL_ERROR);
        }
    }

    /**
     * Lists the fourteen action strings the receiver handles; an action left out here never
     * reaches onReceive, even if the receiver tests for it.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.messerschmitt.mstblelib.ACTION_START_OPEN");
        filter.addAction("com.messerschmitt.mstblelib.ACTION_SCAN_TIMEOUT");
        filter.addAction("com.messerschmitt.mstblelib.ACTION_CONNECT_TO");
        filter.addAction("com.messerschmitt.mstblelib.ACTION_SPECIAL_NAME");
        filter.addAction("com.messerschmitt.mstblelib.ACTION_OPEN_THE_DOOR");
        filter.addAction("com.messerschmitt.mstblelib.ACTION_OPEN_THE_DOOR_FAILED");
        filter.addAction("com.messerschmitt.mstblelib.ACTION_FINISH_OPEN");
        filter.addAction("com.messerschmitt.mstblelib.ERROR_DEVICE_RESPONSE");
        filter.addAction("com.messerschmitt.mstblelib.ERROR_DISCOVER_SERVICES");
        filter.addAction("com.messerschmitt.mstblelib.ERROR_CONNECT");
        filter.addAction("com.messerschmitt.mstblelib.ERROR_DOOR_STATE");
        filter.addAction("com.messerschmitt.mstblelib.ERROR_KEY_RESULT");
        filter.addAction("com.messerschmitt.mstblelib.ERROR_ENABLE_NOTIFY");
        filter.addAction("com.messerschmitt.mstblelib.ERROR_AUTH_FAILED");
        return filter;
    }

    /**
     * One anonymous receiver, shared statically, compares the action against each string in turn
     * with separate ifs; since the strings differ, at most one branch runs per intent.
     */
    private static BroadcastReceiver createNewBroadcastReceiver() {
        return new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();
                // START maps to lockIsSearching, CONNECT_TO to lockIsOpening and OPEN_THE_DOOR to
                // lockIsOpen, while a scan timeout maps to ERROR_MSG_BLE_NOT_FOUND_NEARBY.
                if (action.equals("com.messerschmitt.mstblelib.ACTION_START_OPEN")) {
                    Log.i("Broadcast", "START");
                    _sharedInstance.delegate.lockIsSearching();
                }

                if (action.equals("com.messerschmitt.mstblelib.ACTION_SCAN_TIMEOUT")) {
                    Log.i("Broadcast", "~ Stopping Scan (timeout)");
                    _sharedInstance.delegate.lockDidError(Defines.ERROR_MSG_BLE_NOT_FOUND_NEARBY);
                }

                if (action.equals("com.messerschmitt.mstblelib.ACTION_CONNECT_TO")) {
                    Log.i("Broadcast", "Try To Connect to Room ");
                    _sharedInstance.delegate.lockIsOpening();
                }

                // Only logged; the delegate hears nothing for this action.
                if (action.equals("com.messerschmitt.mstblelib.ACTION_SPECIAL_NAME")) {
                    Log.i("Broadcast", "Action special name");
                }

                if (action.equals("com.messerschmitt.mstblelib.ACTION_OPEN_THE_DOOR")) {
                    Log.i("Broadcast", "Open The Door");
                    _sharedInstance.delegate.lockIsOpen();
                }

                if (action.equals("com.messerschmitt.mstblelib.ACTION_OPEN_THE_DOOR_FAILED")) {
                    Log.i("Broadcast", "Open The Door failed");
                    // A failed open is reported as ERROR_MSG_KEY_INVALID, the same code openLock
                    // sends when the key fails valid().
                    _sharedInstance.delegate.lockDidError(Defines.ERROR_MSG_KEY_INVALID);
                }

                if (action.equals("com.messerschmitt.mstblelib.ACTION_FINISH_OPEN")) {
                    Log.i("Broadcast", "FINISH");

                    // Handler() binds to the looper of the thread running onReceive; lockIsActive
                    // is sent 7000 ms after FINISH, so a finish at 0 s reports active at 7 s.
                    new Handler().postDelayed(new Runnable() {
                        public void run() {
                            _sharedInstance.delegate.lockIsActive();
                        }
                    }, 7000L);
                }

                // ERROR_CONNECT, ERROR_DISCOVER_SERVICES, ERROR_DOOR_STATE, ERROR_ENABLE_NOTIFY
                // and ERROR_KEY_RESULT all become ERROR_MSG_BLE_CONNECTION_ERROR, so the delegate
                // cannot tell them apart; only the log line differs.
                if (action.equals("com.messerschmitt.mstblelib.ERROR_CONNECT")) {
                    Log.i("Broadcast", "could not connect to device during 10s");
                    _sharedInstance.delegate.lockDidError(Defines.ERROR_MSG_BLE_CONNECTION_ERROR);
                }

                // Like ERROR_AUTH_FAILED below, this action is only logged and produces no
                // delegate call.
                if (action.equals("com.messerschmitt.mstblelib.ERROR_DEVICE_RESPONSE")) {
                    Log.i("Broadcast", "Device Challenge failed");
                }

                if (action.equals("com.messerschmitt.mstblelib.ERROR_DISCOVER_SERVICES")) {
                    Log.i("Broadcast", "could not find necassary services at connected device");
                    _sharedInstance.delegate.lockDidError(Defines.ERROR_MSG_BLE_CONNECTION_ERROR);
                }

                if (action.equals("com.messerschmitt.mstblelib.ERROR_DOOR_STATE")) {
                    Log.i("Broadcast", "device gives no door state");
                    _sharedInstance.delegate.lockDidError(Defines.ERROR_MSG_BLE_CONNECTION_ERROR);
                }

                if (action.equals("com.messerschmitt.mstblelib.ERROR_ENABLE_NOTIFY")) {
                    Log.i("Broadcast", "could not enable device notification");
                    _sharedInstance.delegate.lockDidError(Defines.ERROR_MSG_BLE_CONNECTION_ERROR);
                }

                if (action.equals("com.messerschmitt.mstblelib.ERROR_KEY_RESULT")) {
                    Log.i("Broadcast", "device gives no key result");
                    _sharedInstance.delegate.lockDidError(Defines.ERROR_MSG_BLE_CONNECTION_ERROR);
                }

                if (action.equals("com.messerschmitt.mstblelib.ERROR_AUTH_FAILED")) {
                    Log.i("Broadcast", "authentification failed");
                }

            }
        };
    }

}

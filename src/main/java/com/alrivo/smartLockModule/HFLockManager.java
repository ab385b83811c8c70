/*
 * Opens an HF lock. openLock decodes the Base64 key and checks that Bluetooth is on and LE is
 * supported. On the first call that passes this check, it registers one local receiver for every
 * action in ACTIONS, then starts the door opening. The receiver turns each broadcast into a
 * LockManagerDelegate call and looks up the delegate on _sharedInstance when the broadcast
 * arrives, so initWithDelegate must run first.
 */
package com.alrivo.smartLockModule;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Base64;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alrivo.smartLockModule.haefele.BluetoothUtils;
import com.alrivo.smartLockModule.haefele.HaefeleLockAPIImpl;

/**
 * Singleton that opens an HF lock through HaefeleLockAPIImpl and turns its local broadcasts (the hfblelib actions)
 * into LockManagerDelegate callbacks, as MSLockManager does for the MS library. The receiver is registered once and
 * reaches the latest delegate through _sharedInstance.
 */
public class HFLockManager {
    /**
     * Set only by initWithDelegate, and read by the receiver on every broadcast.
     */
    static HFLockManager _sharedInstance;
    private static final String TAG = HFLockManager.class.getSimpleName();
    /**
     * These are the only actions the receiver's filter takes in, so a case added to the switch
     * below must also be listed here or it is never delivered.
     */
    private static final String[] ACTIONS = {HaefeleLockAPIImpl.ACTION_START_OPEN,
            HaefeleLockAPIImpl.ACTION_SCAN_TIMEOUT, HaefeleLockAPIImpl.ACTION_CONNECT_TO,
            HaefeleLockAPIImpl.ACTION_OPEN_THE_DOOR, HaefeleLockAPIImpl.ACTION_OPEN_THE_DOOR_FAILED,
            HaefeleLockAPIImpl.ACTION_FINISH_OPEN, HaefeleLockAPIImpl.ERROR_MSG_KEY_INVALID,
            HaefeleLockAPIImpl.ERROR_AUTH_FAILED, HaefeleLockAPIImpl.ERROR_CONNECT,
            HaefeleLockAPIImpl.ERROR_DISCOVER_SERVICES, HaefeleLockAPIImpl.ERROR_ENABLE_NOTIFY,
            HaefeleLockAPIImpl.ERROR_DEVICE_RESPONSE, HaefeleLockAPIImpl.ERROR_KEY_RESULT};
    /**
     * Static, so the receiver is registered only once for the lifetime of the class, however many
     * managers or activities call openLock.
     */
    private static boolean didRegisterBroadcastReceiver = false;
    private LockManagerDelegate delegate;

    /** Always returns the same shared instance; each call replaces its delegate. */
    public static HFLockManager initWithDelegate(LockManagerDelegate delegate) {
        if (_sharedInstance == null) {
            _sharedInstance = new HFLockManager();
        }
        _sharedInstance.delegate = delegate;
        return _sharedInstance;
    }

    /**
     * key is Base64 of the key bytes, lockName the lock's number and specialAreas a comma list of the special areas
     * the key opens.
     */
    public void openLock(String key, String lockName, String specialAreas, Activity activity) {
        // Android's Base64 throws IllegalArgumentException on a malformed key, before any
        // Bluetooth check runs.
        byte[] keyData = Base64.decode(key, Base64.DEFAULT);
        // Defines.RSSI_MIN_FOR_OPENING (-90 dBm) is the weakest signal at which the lock is
        // opened.
        BluetoothUtils bleUtils = new BluetoothUtils(activity, Defines.RSSI_MIN_FOR_OPENING, -70);
        // As in MSLockManager, Bluetooth state is read before the user is prompted.
        boolean bleAvail = bleUtils.isBluetoothOn();
        boolean bleSupported = bleUtils.isBluetoothLeSupported();
        // Because bleAvail was already captured, a user who turns Bluetooth on from this prompt
        // still gets ERROR_MSG_BLE_DISABLED for this call.
        bleUtils.askUserToEnableBluetoothIfNeeded();
        if (bleAvail && bleSupported) {
            Log.i(TAG, "start opening lock " + lockName);
            // Registering again would add a second receiver, and each event would then reach the
            // delegate twice.
            if (!didRegisterBroadcastReceiver) {
                IntentFilter filter = new IntentFilter();
                for (String action : ACTIONS) {
                    filter.addAction(action);
                }
                LocalBroadcastManager.getInstance(activity).registerReceiver(createNewBroadcastReceiver(), filter);
                didRegisterBroadcastReceiver = true;
            }
            new HaefeleLockAPIImpl(bleUtils, activity, keyData, lockName, specialAreas).openDoor();
        } else {
            Log.i(TAG, "bluetooth not enabled by user or it will not support by device...");
            // This error goes straight to the delegate, without a broadcast.
            delegate.lockDidError(Defines.ERROR_MSG_BLE_DISABLED);
        }
    }

    private static BroadcastReceiver createNewBroadcastReceiver() {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Read at each broadcast, so events go to the delegate of the latest
                // initWithDelegate call, even for an opening started under an earlier one.
                LockManagerDelegate delegate = _sharedInstance.delegate;
                Log.i("Broadcast", intent.getAction());
                switch (intent.getAction()) {
                    case HaefeleLockAPIImpl.ACTION_START_OPEN:
                        delegate.lockIsSearching();
                        break;
                    case HaefeleLockAPIImpl.ACTION_SCAN_TIMEOUT:
                        // A lock that is not found before the scan times out is reported as
                        // ERROR_MSG_BLE_NOT_FOUND_NEARBY (3).
                        delegate.lockDidError(Defines.ERROR_MSG_BLE_NOT_FOUND_NEARBY);
                        break;
                    case HaefeleLockAPIImpl.ACTION_CONNECT_TO:
                        delegate.lockIsOpening();
                        break;
                    case HaefeleLockAPIImpl.ACTION_OPEN_THE_DOOR:
                        delegate.lockIsOpen();
                        break;
                    // If the broadcast has no extra, the default ERROR_MSG_KEY_INVALID (4) is
                    // reported.
                    case HaefeleLockAPIImpl.ACTION_OPEN_THE_DOOR_FAILED:
                        // The extra holds ERROR_HAEFELE_ERROR_CODE plus the lock's code.
                        delegate.lockDidError(intent.getIntExtra(HaefeleLockAPIImpl.EXTRA_DATA,
                                Defines.ERROR_MSG_KEY_INVALID));
                        break;
                    case HaefeleLockAPIImpl.ACTION_FINISH_OPEN:
                        delegate.lockIsActive();
                        break;
                    // Both kinds of key rejection map to the same code, ERROR_MSG_KEY_INVALID (4).
                    case HaefeleLockAPIImpl.ERROR_MSG_KEY_INVALID:
                    case HaefeleLockAPIImpl.ERROR_AUTH_FAILED:
                        delegate.lockDidError(Defines.ERROR_MSG_KEY_INVALID);
                        break;
                    default: // ERROR_CONNECT, ERROR_DISCOVER_SERVICES, ERROR_ENABLE_NOTIFY, ERROR_DEVICE_RESPONSE, ERROR_KEY_RESULT
                        // Any registered action without its own case above ends up here as
                        // ERROR_MSG_BLE_CONNECTION_ERROR (6).
                        delegate.lockDidError(Defines.ERROR_MSG_BLE_CONNECTION_ERROR);
                        break;
                }
            }
        };
    }
}

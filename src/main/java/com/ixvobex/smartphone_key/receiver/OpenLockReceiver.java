/*
 * Carries lock events from the service to a LockListener through intents that all share one action
 * string. The static factories put the LockResult's enum name into extras, and optionally the
 * battery level, battery status and room number. onReceive reads these back, turns the name into a
 * LockResult, logs success and failure to the Tracker for the stored key, and calls the matching
 * listener method.
 */
package com.ixvobex.smartphone_key.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;
import android.util.Log;

import com.ixvobex.smartphone_key.OpenResult;
import com.ixvobex.smartphone_key.analytics.Tracker;
import com.ixvobex.smartphone_key.ble.model.BatteryStatus;
import com.ixvobex.smartphone_key.listeners.LockListener;
import com.ixvobex.smartphone_key.net.model.IxvobexKey;

/**
 * Receives lock events from {@link com.ixvobex.smartphone_key.service.OpenLockService} and
 * distributes calls to {@link com.ixvobex.smartphone_key.listeners.LockListener} method.
 *
 */
public final class OpenLockReceiver extends BroadcastReceiver {

    /**
     * Both factories and the filter use this single action, so any intent built here matches
     * createIntentFilter.
     */
    private static final String ACTION = "com.mitrako.hafelekeysdk.receiver.OpenLockReceiver";
    private static final String BATTERY_LEVEL_KEY = "battery_level_key";
    private static final String ROOM_NUMBER_KEY = "room_number_key";
    private static final String BATTERY_STATUS_KEY = "battery_status_key";
    private static final String EXTRA_ACTION = "lock_action";

    private static final String LOG_TAG = OpenLockReceiver.class.getName();

    private LockListener listener;
    private IxvobexKey key;

    public OpenLockReceiver(IxvobexKey key, LockListener listener) {
        this.key = key;
        this.listener = listener;
    }

    /**
     * Creates an {@link android.content.Intent} with a provided lock event.
     *
     * @param result lock event to be broadcasted
     * @return {@link android.content.Intent} with lock event
     */
    public static Intent createResultIntent(LockResult result) {
        Intent resultIntent = new Intent(ACTION);
        // The enum name is stored so onReceive can rebuild the value with LockResult.valueOf; a
        // name that matches no constant makes valueOf throw.
        resultIntent.putExtra(EXTRA_ACTION, result.name());
        return resultIntent;
    }

    /**
     * Also carries battery and room data; batteryStatus must be non-null because its name is read.
     */
    public static Intent createFullResultIntent(LockResult result, int batteryLevel,
                                                BatteryStatus batteryStatus, String roomNumber) {
        Intent resultIntent = new Intent(ACTION);
        resultIntent.putExtra(EXTRA_ACTION, result.name());
        resultIntent.putExtra(BATTERY_LEVEL_KEY, batteryLevel);
        resultIntent.putExtra(BATTERY_STATUS_KEY, batteryStatus.name());
        resultIntent.putExtra(ROOM_NUMBER_KEY, roomNumber);
        return resultIntent;
    }

    /**
     * Creates an {@link android.content.IntentFilter} for lock events.
     *
     * @return {@link android.content.IntentFilter} for lock events.
     */
    public static IntentFilter createIntentFilter() {
        return new IntentFilter(ACTION);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(LOG_TAG, "Received broadcast");
        String lockActionString = intent.getStringExtra(EXTRA_ACTION);
        String roomNumber = intent.getStringExtra(ROOM_NUMBER_KEY);
        // A missing battery level reads as 0; intents from createResultIntent carry none.
        int batteryLevel = intent.getIntExtra(BATTERY_LEVEL_KEY, 0);
        String batteryStatusString = intent.getStringExtra(BATTERY_STATUS_KEY);
        // The status falls back to BATTERY_UNKNOWN when the extra is absent or empty, as it is for
        // createResultIntent intents.
        BatteryStatus batteryStatus = BatteryStatus.BATTERY_UNKNOWN;
        if (!TextUtils.isEmpty(batteryStatusString)) {
            batteryStatus = BatteryStatus.valueOf(batteryStatusString);
        }

        LockResult result = LockResult.valueOf(lockActionString);
        Log.d(LOG_TAG, "Received action: " + result);
        switch (result) {
            // Success is tracked with a true flag and result code 0x00 before the listener is
            // told.
            case DOORS_OPEN_SUCCESS:
                Tracker.getInstance().logEvent(key.getReservationId(),
                        key.getCreationDate(), true, roomNumber,
                        result.getValue(), batteryStatus.getValue(), batteryLevel);
                listener.onLockOpened(new OpenResult(LockResult.DOORS_OPEN_SUCCESS, batteryLevel,
                        batteryStatus, roomNumber));
                break;
            // Device-found is a progress event: it is not tracked and passes no result data.
            case DEVICE_FOUND:
                listener.onDeviceFound();
                break;
            // Every other result is tracked as a failure and passed to onFailure with the received
            // battery and room data.
            default:
                Tracker.getInstance().logEvent(key.getReservationId(),
                        key.getCreationDate(), false, roomNumber,
                        result.getValue(), batteryStatus.getValue(), batteryLevel);
                listener.onFailure(new OpenResult(result, batteryLevel, batteryStatus, roomNumber));
        }
    }
}

/*
 * Runs one unlock attempt at a time for a bound in-process client and reports its outcome as a
 * local broadcast for OpenLockReceiver. performUnlock reads the key and prepare flag from the
 * intent, starts the service, and hands both to a DoorOpenConnection scanner whose callbacks
 * arrive in the inner LockListener. The first success or failure stops the scanner, broadcasts a
 * full result and stops the service; later results for that attempt are dropped. Clients reach the
 * instance through LocalBinder, and unbinding or destruction stops any running scan.
 */
package com.ixvobex.smartphone_key.service;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvobex.smartphone_key.OpenResult;
import com.ixvobex.smartphone_key.connection.DoorOpenConnection;
import com.ixvobex.smartphone_key.listeners.LockListener;
import com.ixvobex.smartphone_key.net.model.IxvobexKey;
import com.ixvobex.smartphone_key.receiver.LockResult;
import com.ixvobex.smartphone_key.receiver.OpenLockReceiver;

import java.text.SimpleDateFormat;
import java.util.Date;

public final class OpenLockService extends Service {

    public OpenLockService.LocalBinder binder;
    private DoorOpenConnection scanner;
    /**
     * When true the scanner only prepares the connection; setPrepareOnly(false) later triggers the
     * prepared action.
     */
    private boolean prepareOnly = false;
    /**
     * Guards against a second final result for the same attempt; each performUnlock resets it.
     */
    private boolean resultSent = false;
    private boolean inProgress = false;
    /**
     * Holds the attempt's start time until logOpenTime overwrites it with the elapsed
     * milliseconds.
     */
    private long startTime = 0;

    private IxvobexKey key;

    /**
     * Device-found is forwarded at once, while success and failure pass the resultSent guard so
     * only the first of them is broadcast per attempt.
     */
    private LockListener listener = new LockListener() {
        @Override
        public void onDeviceFound() {
            Log.d("OpenLockService", "onDeviceFound");
            Intent resultIntent = OpenLockReceiver.createResultIntent(LockResult.DEVICE_FOUND);
            LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(resultIntent);
        }

        @Override
        public void onLockOpened(OpenResult result) {
            Log.d("OpenLockService", "onLockOpened() isResultSend=" + resultSent);
            if (!resultSent) {
                resultSent = true;
                inProgress = false;
                sendResultAndStop(result);
                logOpenTime();
            }
        }

        @Override
        public void onFailure(OpenResult result) {
            Log.d("OpenLockService", "onFailure() isResultSend=" + resultSent);
            if (!resultSent) {
                resultSent = true;
                inProgress = false;
                sendResultAndStop(result);
            }
        }
    };

    /**
     * Stops the scan first, then broadcasts all result fields, then stops the service.
     */
    private void sendResultAndStop(OpenResult result) {
        stopScanner();
        Intent resultIntent = OpenLockReceiver.createFullResultIntent(result.getResult(),
                result.getBatteryLevel(), result.getBatteryStatus(), result.getRoomNumber());
        LocalBroadcastManager.getInstance(getApplicationContext()).sendBroadcast(resultIntent);
        stopSelf();
    }

    /**
     * Ignored while an attempt is in progress. startService makes the service started as well as
     * bound, so it keeps running until stopSelf in sendResultAndStop.
     */
    public void performUnlock(Intent intent) {
        Log.d("OpenLockService", "performUnlock");
        if (intent == null) {
            Log.e("OpenLockService", "performUnlock - null intent");
            return;
        }

        if (isUnlocking()) {
            Log.w("OpenLockService", "performUnlock - already in progress");
            return;
        }

        inProgress = true;
        resultSent = false;
        key = intent.getParcelableExtra("ixvobex_key");
        prepareOnly = intent.getBooleanExtra("prepare_only", false);

        scanner = new DoorOpenConnection(this, key, listener, prepareOnly);

        if (scanner.hasBluetoothAdapter()) {
            Log.d("OpenLockService", "Start device scanner");
            startService(intent);

            startTime = System.currentTimeMillis();
            scanner.startScan();
        } else {
            Log.e("OpenLockService", "Device scanner not initialized - bluetooth is not available");
        }
    }

    /**
     * Turning prepare-only off while the scanner has discovered the lock's services runs the
     * prepared unlock immediately.
     */
    public void setPrepareOnly(boolean prepare) {
        prepareOnly = prepare;

        if (scanner != null) {
            scanner.setAutoPrepare(prepare);
        }

        if (!prepare && isScannerActive()) {
            performPreparedUnlock();
        }
    }

    public boolean isUnlocking() {
        return inProgress;
    }

    /**
     * A null stored key gives false, and any exception thrown by equals is logged and treated as
     * not equal.
     */
    public boolean isSameKey(IxvobexKey otherKey) {
        boolean result = false;
        try {
            if (key != null) {
                result = key.equals(otherKey);
            }
        } catch (Exception e) {
            Log.e("OpenLockService", "Can not compare keys", e);
            return false;
        }
        Log.d("OpenLockService", "isSameKey() = " + result);
        return result;
    }

    private void stopScanner() {
        inProgress = false;
        if (scanner != null) {
            scanner.stopScan();
        }
    }

    public boolean isScannerActive() {
        // Active means a scanner exists and reports its services as discovered.
        return scanner != null && scanner.isServicesDiscovered();
    }

    public boolean isPrepareOnly() {
        return prepareOnly;
    }

    /**
     * Requires a scanner created by performUnlock.
     */
    public void performPreparedUnlock() {
        Log.d("OpenLockService", "performPreparedUnlock()");
        scanner.performPreparedAction();
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.d("OpenLockService", "onBind()");
        // The binder is created on the first bind and reused afterwards.
        if (binder == null) {
            binder = new OpenLockService.LocalBinder();
        } else {
            Log.w("OpenLockService", "Service already bound");
        }

        return binder;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopScanner();
    }

    @Override
    public void onRebind(Intent intent) {
        Log.d("OpenLockService", "onRebind()");
        super.onRebind(intent);

        // Each rebind replaces the binder with a new instance.
        binder = new OpenLockService.LocalBinder();
    }

    /**
     * Returning true makes the system call onRebind, not onBind, when clients bind again; any scan
     * is stopped on unbind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        stopScanner();
        return true;
    }

    /**
     * Formats the elapsed milliseconds through a Date as minutes, seconds and millis; for example,
     * 2345 ms shows seconds 02 and millis 345.
     */
    private void logOpenTime() {
        startTime = System.currentTimeMillis() - startTime;
        if (Log.isLoggable("OpenLockService", Log.DEBUG)) {
            SimpleDateFormat format = new SimpleDateFormat("mm:ss:SSS");
            String openLockTime = format.format(new Date(startTime));
            Log.d("OpenLockService", "Opening time: " + openLockTime);
        }
    }

    /**
     * Lets in-process clients get the service instance directly after binding.
     */
    public class LocalBinder extends Binder {
        public OpenLockService getService() {
            return OpenLockService.this;
        }
    }

}

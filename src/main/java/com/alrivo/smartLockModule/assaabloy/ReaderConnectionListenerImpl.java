/*
 * Adapts SDK reader-connection callbacks to the LockManagerDelegate. Each callback first removes
 * timeoutTask from the handler, so the search timeout cannot fire after the SDK has reported. The
 * failure and close callbacks also stop scanning before the delegate hears the outcome. An opened
 * connection reports nothing to the delegate; the outcome comes only from the failed or closed
 * callback.
 */
package com.alrivo.smartLockModule.assaabloy;

import android.os.Handler;
import android.util.Log;

import com.alrivo.smartLockModule.Defines;
import com.alrivo.smartLockModule.LockManagerDelegate;
import com.assaabloy.mobilekeys.api.ReaderConnectionController;
import com.assaabloy.mobilekeys.api.ble.OpeningResult;
import com.assaabloy.mobilekeys.api.ble.OpeningStatus;
import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.Reader;
import com.assaabloy.mobilekeys.api.ble.ReaderConnectionListener;

/**
 * Turns the mobile-keys SDK's reader-connection events into the delegate's calls. A reader connection cancels the
 * search timeout it is given; its end also stops the scan.
 */
public class ReaderConnectionListenerImpl implements ReaderConnectionListener {
    private static final String TAG = ReaderConnectionListenerImpl.class.getSimpleName();
    private final ReaderConnectionController controller;
    private final Handler handler;
    private final Runnable timeoutTask;
    private final LockManagerDelegate delegate;

    public ReaderConnectionListenerImpl(ReaderConnectionController controller, Handler handler, Runnable timeoutTask,
                                        LockManagerDelegate delegate) {
        this.controller = controller;
        this.handler = handler;
        this.timeoutTask = timeoutTask;
        this.delegate = delegate;
    }

    @Override
    public void onReaderConnectionOpened(Reader reader, OpeningType openingType) {
        Log.i(TAG, "reader connection opened: " + openingType);
        // Removing a runnable that is not pending does nothing, so every callback can call this
        // harmlessly.
        handler.removeCallbacks(timeoutTask);
    }

    @Override
    public void onReaderConnectionFailed(Reader reader, OpeningType openingType, OpeningStatus openingStatus) {
        Log.i(TAG, "reader connection failed: " + openingStatus);
        handler.removeCallbacks(timeoutTask);
        controller.stopScanning();
        // A TIMED_OUT status is reported as no lock nearby; every other failure status is reported
        // as a connection error.
        delegate.lockDidError(openingStatus == OpeningStatus.TIMED_OUT
                ? Defines.ERROR_MSG_BLE_NOT_FOUND_NEARBY : Defines.ERROR_MSG_BLE_CONNECTION_ERROR);
    }

    @Override
    public void onReaderConnectionClosed(Reader reader, OpeningResult openingResult) {
        OpeningStatus status = openingResult.getOpeningStatus();
        Log.i(TAG, "reader connection closed: " + status);
        handler.removeCallbacks(timeoutTask);
        controller.stopScanning();
        // SUCCESS reports the lock open, REJECTED maps to key invalid, and any other closing
        // status is a connection error.
        if (status == OpeningStatus.SUCCESS) {
            delegate.lockIsOpen();
        } else if (status == OpeningStatus.REJECTED) {
            delegate.lockDidError(Defines.ERROR_MSG_KEY_INVALID);
        } else {
            delegate.lockDidError(Defines.ERROR_MSG_BLE_CONNECTION_ERROR);
        }
    }
}

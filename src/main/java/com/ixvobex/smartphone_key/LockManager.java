/*
 * Drives an unlock with a key from an activity: each open or prepare request first checks whether
 * the bound OpenLockService is busy or already scanning for the same key, then obtains the
 * location permission (directly, through a rationale dialog, or through the activity result
 * launcher), and finally binds the service and registers a local broadcast receiver that forwards
 * results to the caller's LockListener. The service reference, the bound flag, the current
 * connection and the receiver are shared state that reset() tears down. Every granted request
 * calls reset() before binding, so at most one binding and one receiver are held. The Rx methods
 * wrap the same flow: they emit every listener event and complete after the first success or
 * failure.
 */
package com.ixvobex.smartphone_key;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.ixvobex.smartphone_key.listeners.LifecycleCallbacksAdapter;
import com.ixvobex.smartphone_key.listeners.LockListener;
import com.ixvobex.smartphone_key.net.model.IxvobexKey;
import com.ixvobex.smartphone_key.receiver.LockResult;
import com.ixvobex.smartphone_key.receiver.OpenLockReceiver;
import com.ixvobex.smartphone_key.service.OpenLockService;

import io.reactivex.Observable;
import io.reactivex.ObservableEmitter;

import java.util.Date;

public final class LockManager {

    private static final String TAG = LockManager.class.getName();

    // Fine location is requested above Android P, coarse location otherwise
    private final String locationPermission = Build.VERSION.SDK_INT > Build.VERSION_CODES.P ?
            Manifest.permission.ACCESS_FINE_LOCATION : Manifest.permission.ACCESS_COARSE_LOCATION;

    /**
     * Context for permission checks, dialogs, binding and local broadcasts; the service is bound
     * to and unbound from this activity.
     */
    private final AppCompatActivity activity;

    /**
     * Used both for direct requests and by the rationale dialog's positive button; its answer
     * always arrives in dispatchPermissionResult.
     */
    private final ActivityResultLauncher<String> permissionLauncher;
    // a callback to be called when permission processing is complete
    private ActivityResultCallback<Boolean> permissionCallback = null;

    /**
     * Set in onServiceConnected and cleared by reset or by an unexpected disconnect; while it is
     * null, openLock and prepareOpenLock always go through the permission and bind flow.
     */
    private OpenLockService openLockService;

    /**
     * Starts as a connection without an intent; bindOpenLockService replaces it before every bind,
     * and stopOpenLockService must unbind this same object.
     */
    private ServiceConnection serviceConnection = new LockServiceConnection(null);
    // true from a successful bindService until unbindService, also while the bind is pending
    private boolean serviceBound = false;

    /**
     * Holds the listener of the last granted request; reset unregisters it and sets it to null.
     */
    private OpenLockReceiver keyReceiver;

    /**
     * Must be constructed before the activity reaches the started state, because AndroidX throws
     * IllegalStateException when registerForActivityResult is called later.
     */
    public LockManager(AppCompatActivity activity) {
        this.activity = activity;
        permissionLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.RequestPermission(), this::dispatchPermissionResult);
    }

    /**
     * A fresh permission and bind flow starts when no service is bound, when it is idle, or when
     * it is only scanning; in that last case askForPermissions can reuse the scan for the same
     * key. If the service is busy preparing this same key, clearing the prepare-only flag lets
     * that run go on to unlock, and results reach the receiver of the earlier prepare call rather
     * than this listener. Any other busy state is refused with OPEN_IN_PROGRESS.
     */
    public void openLock(IxvobexKey key, LockListener lockListener) {
        if (openLockService == null || !openLockService.isUnlocking() || openLockService.isScannerActive()) {
            askForPermissions(key, lockListener, false);
        } else if (openLockService.isPrepareOnly() && openLockService.isSameKey(key)) {
            Log.i(TAG, "unlocking has already been prepared, ignoring");
            openLockService.setPrepareOnly(false);
        } else {
            Log.i(TAG, "unlocking is already in progress");
            lockListener.onFailure(new OpenResult(LockResult.OPEN_IN_PROGRESS));
        }
    }

    /**
     * Unlock the lock.
     *
     * @param keyId key id
     * @param key   key value
     */
    public void openLock(String keyId, String key, LockListener lockListener) {
        IxvobexKey ixvobexKey = new IxvobexKey(-1, keyId, key, "", -1, new Date());
        openLock(ixvobexKey, lockListener);
    }

    /**
     * Unlock the lock and obtain the Rx-style observer.
     *
     * @param ixvobexKey key to unlock with
     */
    public Observable<OpenResult> openLockRx(IxvobexKey ixvobexKey) {
        // The stream completes after the final result; unsubscribing does not stop the unlock.
        return Observable.create(observer -> LockManager.this.openLockWithObserver(ixvobexKey, observer));
    }

    /**
     * Each subscription runs the create lambda again and so starts its own unlock; this overload
     * goes through openLockWithRxObserver, which behaves like openLockWithObserver.
     */
    public Observable<OpenResult> openLockRx(String keyId, String key) {
        IxvobexKey ixvobexKey = new IxvobexKey(-1, keyId, key, "", -1, new Date());
        return Observable.create(observer -> LockManager.this.openLockWithRxObserver(ixvobexKey, observer));
    }

    /**
     * Prepare to unlock the lock (enable scanning in the background). This call
     * does nothing if the same {@code key} is already prepared.
     *
     * @param ixvobexKey key to prepare the unlock for
     */
    public void prepareOpenLock(IxvobexKey ixvobexKey, LockListener lockListener) {
        // check if we have ongoing BLE activity
        // openLockService is null means LockManager is reset and the Service was unbound
        // openLockService.isUnlocking() means that the Service currently performs an unlock or prepares for one
        if (openLockService != null && openLockService.isUnlocking()) {
            // Any running unlock or preparation is refused, whatever its key.
            lockListener.onFailure(new OpenResult(LockResult.OPEN_IN_PROGRESS));
        } else {
            // With prepareOnly true, askForPermissions returns without rebinding when the service
            // is already scanning for an equal key, so a repeated prepare does nothing.
            askForPermissions(ixvobexKey, lockListener, true);
        }
    }

    /**
     * The busy check runs before the key is built, so a refused call creates no key.
     */
    public void prepareOpenLock(String keyId, String key, LockListener lockListener) {
        if (openLockService != null && openLockService.isUnlocking()) {
            lockListener.onFailure(new OpenResult(LockResult.OPEN_IN_PROGRESS));
        } else {
            IxvobexKey ixvobexKey = new IxvobexKey(-1, keyId, key, "", -1, new Date());
            askForPermissions(ixvobexKey, lockListener, true);
        }
    }

    /**
     * Safe to call repeatedly: both steps check that there is something to release.
     */
    public void reset() {
        // Called by every granted request before binding, by the Rx listeners after a final
        // result, and when one of the app's activities is destroyed.
        stopOpenLockService();
        unregisterKeyReceiver();
    }

    /**
     * Carries the intent of a single bind, so the service receives the key and the prepare flag as
     * soon as it connects.
     */
    private class LockServiceConnection implements ServiceConnection {
        // intent handed to the service once it is connected
        private final Intent intent;

        private LockServiceConnection(Intent intent) {
            this.intent = intent;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Log.d(TAG, "onServiceConnected()");
            // The cast succeeds only when the binder is the service's LocalBinder, as handed out
            // to a client in the same process.
            openLockService = ((OpenLockService.LocalBinder) service).getService();
            // reset when one of the app's own activities is destroyed
            openLockService.getApplication().registerActivityLifecycleCallbacks(lifecycleCallbacks);
            // The lifecycle callbacks are registered before the work starts, so an activity
            // destroyed during the unlock already triggers reset.
            openLockService.performUnlock(intent);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Log.d(TAG, "onServiceDisconnected()");
            // Only called when the service process dies unexpectedly, not on a normal unbind, so
            // reset() unregisters the callbacks and sets openLockService to null itself.
            openLockService.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
            openLockService = null;
        }
    }

    private final Application.ActivityLifecycleCallbacks lifecycleCallbacks = new LifecycleCallbacksAdapter() {
        @Override
        public void onActivityDestroyed(Activity activity) {
            Log.d(TAG, "On Activity Destroyed");
            // The parameter shadows the activity field, so this tests the destroyed activity: a
            // class named com.example.app.MainActivity in package com.example.app contains the
            // package name and triggers reset. Activities whose class names don't contain the
            // package leave the service running. Destruction for a configuration change counts as
            // well.
            if (activity.getClass().getName().contains(activity.getPackageName())) reset();
        }
    };

    /**
     * Reuses a running scan only when the service holds an equal key; in every other case it falls
     * through to the permission check, which resets and rebinds with this key.
     */
    private void askForPermissions(final IxvobexKey ixvobexKey, final LockListener lockListener, final boolean prepareOnly) {
        if (openLockService == null) {
            Log.d(TAG, "askForPermissions - openLockService is null");
        } else {
            Log.d(TAG, "askForPermissions - openLockService is not null");

            if (openLockService.isSameKey(ixvobexKey)) {
                Log.d(TAG, "askForPermissions - openLockService has the same key");

                // The scanner is already running for this key: a prepare request needs nothing
                // more, and an open request turns the scan into an unlock. Neither path registers
                // this listener, so results go to the receiver kept from the earlier call.
                if (openLockService.isScannerActive()) {
                    if (prepareOnly) {
                        Log.d(TAG, "askForPermissions - openLockService=true and openLockService is already prepared");
                        return;
                    } else {
                        Log.d(TAG, "askForPermissions - calling performPreparedUnlock()");
                        openLockService.performPreparedUnlock();
                        return;
                    }
                } else {
                    Log.d(TAG, "askForPermissions - openLockService is not yet prepared");
                }
            } else {
                // openLockService is working with another key; restart with the new one
                Log.d(TAG, "askForPermissions - openLockService has a different key");
            }
        }

        Log.d(TAG, "Ask for permission…");

        // Stored before any request so that the launcher's answer uses this call's key, mode and
        // listener; a later call overwrites it, so only the most recent request is served.
        permissionCallback = isGranted -> onPermissionResult(ixvobexKey, prepareOnly, lockListener, isGranted);

        if (ContextCompat.checkSelfPermission(activity, locationPermission)
                == PackageManager.PERMISSION_GRANTED) {
            Log.d(TAG, "…permission is already granted");
            // Releasing the previous binding and receiver first means the new key never shares the
            // service or the result receiver with an older request.
            reset();
            bindOpenLockService(ixvobexKey, prepareOnly);
            registerKeyReceiver(ixvobexKey, lockListener);
        } else if (ActivityCompat.shouldShowRequestPermissionRationale(activity, locationPermission)) {
            // We can still ask, so display a rationale dialog…
            new AlertDialog.Builder(activity)
                    .setTitle(R.string.hafelesdk_permissiondlg_title)
                    .setMessage(R.string.hafelesdk_permissiondlg_text)
                    .setPositiveButton(R.string.hafelesdk_permissiondlg_okay, (dialog, which) -> requestPermission(dialog, which))
                    .setNegativeButton(R.string.hafelesdk_permissiondlg_cancel, (dialog, which) -> onRationaleDeclined(lockListener, dialog, which))
                    .create().show();
        } else {
            // No rationale is due, either because this is the first request or because the user
            // blocked further prompts; in the blocked case the launcher answers false and the
            // listener receives NO_PERMISSIONS.
            permissionLauncher.launch(locationPermission);
        }
    }

    private void bindOpenLockService(IxvobexKey ixvobexKey, boolean prepareOnly) {
        Log.d(TAG, "bindService()");

        Intent intent = new Intent(activity, OpenLockService.class);
        intent.putExtra("ixvobex_key", ixvobexKey);
        intent.putExtra("prepare_only", prepareOnly);

        // setup new serviceConnection in order to have access to intent variable
        serviceConnection = new LockServiceConnection(intent);
        // serviceBound stays false when bindService returns false, so a later reset does not try
        // to unbind.
        if (!activity.bindService(intent, serviceConnection, AppCompatActivity.BIND_AUTO_CREATE)) {
            Log.i(TAG, "bindService() failed");
        } else {
            serviceBound = true;
            Log.d(TAG, "bindService() in progress");
        }
    }

    /**
     * The granted path repeats the already-granted branch of askForPermissions; a refusal is
     * reported once as NO_PERMISSIONS.
     */
    private void onPermissionResult(IxvobexKey ixvobexKey, boolean prepareOnly, LockListener lockListener, Boolean isGranted) {
        if (isGranted) {
            Log.d(TAG, "Permission " + locationPermission + " is granted");
            reset();
            bindOpenLockService(ixvobexKey, prepareOnly);
            registerKeyReceiver(ixvobexKey, lockListener);
        } else {
            Log.w(TAG, "Permission " + locationPermission + " not granted");
            lockListener.onFailure(new OpenResult(LockResult.NO_PERMISSIONS));
        }
    }

    /**
     * The launcher delivers every answer here; permissionCallback is null only before the first
     * askForPermissions call on this instance.
     */
    private void dispatchPermissionResult(Boolean isGranted) {
        if (permissionCallback == null) {
            Log.d(TAG, "Permission " + locationPermission + " is granted but we have no callback to handle it");
        } else {
            permissionCallback.onActivityResult(isGranted);
        }
    }

    /**
     * The user agreed in the rationale dialog, and the answer then takes the usual path through
     * dispatchPermissionResult.
     */
    private void requestPermission(@NonNull DialogInterface dialog, int which) {
        permissionLauncher.launch(locationPermission);
    }

    private void onRationaleDeclined(LockListener lockListener, @NonNull DialogInterface dialog, int which) {
        Log.w(TAG, "User preferred not to ask for permission " + locationPermission);
        lockListener.onFailure(new OpenResult(LockResult.NO_PERMISSIONS));
    }

    /**
     * Overwrites keyReceiver without unregistering it; both callers run reset first, so the
     * previous receiver is already gone.
     */
    private void registerKeyReceiver(IxvobexKey ixvobexKey, LockListener lockListener) {
        keyReceiver = new OpenLockReceiver(ixvobexKey, lockListener);
        LocalBroadcastManager.getInstance(activity).registerReceiver(keyReceiver, OpenLockReceiver.createIntentFilter());
    }

    private void stopOpenLockService() {
        // unbinds only a bound or pending service, so reset does not crash when there is none
        try {
            if (serviceBound) {
                Log.d(TAG, "unbinding and stopping openLockService");
                // The flag is cleared before the calls that can throw, so a failed unbind does not
                // leave it set and reset can be repeated.
                serviceBound = false;
                activity.getApplication().unregisterActivityLifecycleCallbacks(lifecycleCallbacks);
                activity.unbindService(serviceConnection);
                final Intent intent = new Intent(activity, OpenLockService.class);
                // The service is also stopped, in case it was started as well as bound.
                activity.stopService(intent);
                openLockService = null;
            } else {
                Log.i(TAG, "not unbinding null openLockService");
            }
        } catch (IllegalArgumentException iae) {
            Log.w(TAG, "failing in unbindService() ", iae);
        }
    }

    private void unregisterKeyReceiver() {
        if (keyReceiver != null) {
            LocalBroadcastManager.getInstance(activity).unregisterReceiver(keyReceiver);
            keyReceiver = null;
        }
    }

    /**
     * Listener events become emitter calls: DEVICE_FOUND and each final result are sent with
     * onNext, and a final result also resets the manager before onComplete, so the binding and
     * receiver are released before subscribers see completion.
     */
    private void openLockWithObserver(IxvobexKey ixvobexKey, ObservableEmitter<OpenResult> observer) {
        LockListener listener = new LockListener() {
            @Override
            public void onDeviceFound() {
                observer.onNext(new OpenResult(LockResult.DEVICE_FOUND));
            }

            @Override
            public void onLockOpened(OpenResult openResult) {
                observer.onNext(openResult);
                LockManager.this.reset();
                observer.onComplete();
            }

            @Override
            public void onFailure(OpenResult openResult) {
                observer.onNext(openResult);
                LockManager.this.reset();
                observer.onComplete();
            }
        };

        openLock(ixvobexKey, listener);
    }

    /**
     * Same mapping as openLockWithObserver; used by the string-key Rx overload.
     */
    private void openLockWithRxObserver(IxvobexKey ixvobexKey, ObservableEmitter<OpenResult> observer) {
        LockListener listener = new LockListener() {
            @Override
            public void onDeviceFound() {
                observer.onNext(new OpenResult(LockResult.DEVICE_FOUND));
            }

            @Override
            public void onLockOpened(OpenResult openResult) {
                observer.onNext(openResult);
                LockManager.this.reset();
                observer.onComplete();
            }

            @Override
            public void onFailure(OpenResult openResult) {
                observer.onNext(openResult);
                LockManager.this.reset();
                observer.onComplete();
            }
        };

        openLock(ixvobexKey, listener);
    }

}

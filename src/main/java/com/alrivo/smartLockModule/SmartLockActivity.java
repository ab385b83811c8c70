package com.alrivo.smartLockModule;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.ixvobex.smartphone_key.LockManager;
import com.ixvobex.smartphone_key.OpenResult;
import com.ixvobex.smartphone_key.listeners.LockListener;
import com.ixvobex.smartphone_key.net.model.IxvobexKey;
import com.ixvobex.smartphone_key.receiver.LockResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The app's start. The Intent names the lock family ("family": as, ms, sa, hf, hfsdk) and the inputs that family's
 * manager takes; the activity asks for the Bluetooth permissions, calls the manager and shows each delegate callback.
 */
public class SmartLockActivity extends AppCompatActivity implements LockManagerDelegate {
    private static final String TAG = SmartLockActivity.class.getSimpleName();
    private static final int REQUEST_PERMISSIONS = 3001;
    private TextView screen;
    /** The bundled HF-type SDK; it registers its permission launcher, so it is built with the activity. */
    private final LockManager hfSdkManager = new LockManager(this);
    /**
     * CHECK waits for checkIfSetup, SETUP waits for setup and KEY waits for getKeyName. NONE lets
     * later callbacks be only shown.
     */
    private static final int AS_NONE = 0, AS_CHECK = 1, AS_SETUP = 2, AS_KEY = 3;
    /** The AS family's inputs and the step it waits in. */
    private Intent asIntent;
    private int asStep = AS_NONE;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screen = new TextView(this);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(screen);
        setContentView(scroll);
        // The Bluetooth managers need runtime grants. If any grant is missing, start waits for the
        // user's answer.
        String[] missing = missingPermissions();
        if (missing.length == 0) {
            start(getIntent());
        } else {
            requestPermissions(missing, REQUEST_PERMISSIONS);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_PERMISSIONS) {
            return;
        }
        // The permissions are checked again rather than reading grantResults, which is empty when
        // the request is cancelled.
        if (missingPermissions().length == 0) {
            start(getIntent());
        } else {
            show("error: Bluetooth permissions denied");
        }
    }

    private String[] missingPermissions() {
        // Android 12 (S) and later ask for BLUETOOTH_SCAN and BLUETOOTH_CONNECT. Older versions
        // need fine location to scan.
        String[] wanted = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[]{Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT}
                : new String[]{Manifest.permission.ACCESS_FINE_LOCATION};
        List<String> missing = new ArrayList<>();
        for (String permission : wanted) {
            if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        return missing.toArray(new String[0]);
    }

    private void start(Intent intent) {
        // A missing family gives null, which matches no branch and is reported as unknown.
        String family = intent.getStringExtra("family");
        show("family: " + family);
        try {
            if ("as".equals(family)) {
                openAs(intent);
            } else if ("ms".equals(family)) {
                openMs(intent);
            } else if ("sa".equals(family)) {
                openSa(intent);
            } else if ("hf".equals(family)) {
                openHf(intent);
            } else if ("hfsdk".equals(family)) {
                openHfSdk(intent);
            } else {
                show("error: unknown lock family " + family);
            }
        } catch (IllegalArgumentException e) {
            show("error: " + e.getMessage());
        }
    }

    /** The Intent's extra, or IllegalArgumentException when it is missing. */
    private static String input(Intent intent, String name) {
        String value = intent.getStringExtra(name);
        // An empty extra counts as missing.
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("missing input " + name);
        }
        return value;
    }

    /**
     * AS locks through the mobile keys: "orgId", "doorId", "reservationId" and, for an endpoint not yet set up, the
     * invitation "token". Checks the setup, sets up when needed, finds the door's key, then opens; each step goes on
     * from the delegate call that ends the one before.
     */
    private void openAs(Intent intent) {
        // Parsed here only to reject bad numbers early. asNext and keyIsFound parse them again.
        Integer.parseInt(input(intent, "orgId"));
        Integer.parseInt(input(intent, "doorId"));
        input(intent, "reservationId");
        // Kept because each later step goes on from a delegate callback.
        asIntent = intent;
        asStep = AS_CHECK;
        ASLockManager.getInstance(this, this).checkIfSetup(this);
    }

    /** Goes on with the AS steps after a check (or, ready, a setup); ready: the endpoint is set up. */
    private void asNext(boolean ready) {
        String token = asIntent.getStringExtra("token");
        if (ready) {
            asStep = AS_KEY;
            String doorId = asIntent.getStringExtra("doorId");
            // doorId is passed both as a number and as text.
            ASLockManager.getInstance(this, this).getKeyName(Integer.parseInt(asIntent.getStringExtra("orgId")),
                    Integer.parseInt(doorId), asIntent.getStringExtra("reservationId"), doorId, this);
        } else if (token != null) {
            asStep = AS_SETUP;
            ASLockManager.getInstance(this, this).setup(token, this);
        } else {
            // Not set up and no token: the flow stops here.
            asStep = AS_NONE;
        }
    }

    private void openMs(Intent intent) {
        MSLockManager.initWithDelegate(this).openLock(input(intent, "key"), input(intent, "lockUid"),
                input(intent, "reservation"), this);
    }

    /** key: Base64 of the key text, AES/ECB-encrypted with Defines.ENCRYPTION_KEY. */
    private void openSa(Intent intent) {
        SALockManager.getInstance().init(this).openLock(input(intent, "key"), this);
    }

    private void openHf(Intent intent) {
        HFLockManager.initWithDelegate(this).openLock(input(intent, "key"), input(intent, "lockName"),
                input(intent, "specialAreas"), this);
    }

    /**
     * HF-type locks through the bundled SDK: "lock" (the lock's number), "key" (Base64) and "call": open, rx,
     * prepare (prepareOpenLock, then openLock with the same key once the lock is found) or reset (openLock, then
     * reset once the lock is found).
     */
    private void openHfSdk(Intent intent) {
        final String lock = input(intent, "lock");
        final String key = input(intent, "key");
        final String call = input(intent, "call");
        final IxvobexKey ixvobexKey = new IxvobexKey(-1, lock, key, "", -1, new Date());
        final LockListener listener = new LockListener() {
            @Override
            public void onDeviceFound() {
                show("onDeviceFound");
                if ("prepare".equals(call)) {
                    // Inside the lambda, this would be the activity, so the listener is kept in
                    // self.
                    final LockListener self = this;
                    // openLock runs 1 s after the device is found, using the same key object as
                    // prepareOpenLock.
                    screen.postDelayed(() -> {
                        show("openLock " + lock);
                        hfSdkManager.openLock(ixvobexKey, self);
                    }, 1000);
                } else if ("reset".equals(call)) {
                    // In reset mode, the lock was first found through openLock below. The reset
                    // happens on that discovery.
                    hfSdkManager.reset();
                    show("reset");
                    show("finished");
                }
            }

            @Override
            public void onLockOpened(OpenResult result) {
                show("onLockOpened " + result);
                show("finished");
            }

            @Override
            public void onFailure(OpenResult result) {
                show("onFailure " + result);
                show("finished");
            }
        };
        // reset also starts with openLock. The listener then resets once the device is found.
        if ("open".equals(call) || "reset".equals(call)) {
            show("openLock " + lock);
            hfSdkManager.openLock(lock, key, listener);
        } else if ("rx".equals(call)) {
            show("openLockRx " + lock);
            // Each result is shown. DEVICE_FOUND is only progress; any other result ends the run.
            hfSdkManager.openLockRx(lock, key).subscribe(result -> {
                show("onNext " + result);
                if (result.getResult() != LockResult.DEVICE_FOUND) {
                    show("finished");
                }
            });
        } else if ("prepare".equals(call)) {
            show("prepareOpenLock " + lock);
            hfSdkManager.prepareOpenLock(ixvobexKey, listener);
        } else {
            show("error: unknown call " + call);
        }
    }

    /** Adds a line to the screen, on the main thread. */
    void show(final String line) {
        Log.i(TAG, line);
        // Callbacks can arrive off the main thread, and the TextView may only be changed on it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                screen.append(line + "\n");
            }
        });
    }

    /** What the screen shows. */
    public String screenText() {
        return screen.getText().toString();
    }

    @Override
    public void keyIsFound(String callbackString) {
        show("keyIsFound " + callbackString);
        // Only the AS key step goes on from here. For other families the key is only shown.
        if (asStep == AS_KEY) {
            asStep = AS_NONE;
            ASLockManager.getInstance(this, this).openLock(callbackString,
                    Integer.parseInt(asIntent.getStringExtra("orgId")), this);
        }
    }

    @Override
    public void keyIsNotFound(int code) {
        show("keyIsNotFound " + code);
        // In the check step, not being set up leads to setup with the token, if there is one.
        if (asStep == AS_CHECK) {
            asNext(false);
        }
    }

    @Override
    public void lockDidError(int errorCode) {
        show("lockDidError " + errorCode);
    }

    @Override
    public void lockIsSearching() {
        show("lockIsSearching");
    }

    @Override
    public void lockIsOpening() {
        show("lockIsOpening");
    }

    @Override
    public void lockIsOpen() {
        show("lockIsOpen");
    }

    @Override
    public void lockIsActive() {
        show("lockIsActive");
        // lockIsActive ends both a successful check and a setup. After either, the door's key is
        // fetched.
        if (asStep == AS_CHECK || asStep == AS_SETUP) {
            asNext(true);
        }
    }
}

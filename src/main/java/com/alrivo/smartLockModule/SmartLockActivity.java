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

import java.util.ArrayList;
import java.util.List;

/**
 * The app's start. The Intent names the lock family ("family": as, ms, sa, hf) and the inputs that family's manager
 * takes; the activity asks for the Bluetooth permissions, calls the manager and shows each delegate callback.
 */
public class SmartLockActivity extends AppCompatActivity implements LockManagerDelegate {
    private static final String TAG = SmartLockActivity.class.getSimpleName();
    private static final int REQUEST_PERMISSIONS = 3001;
    private TextView screen;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        screen = new TextView(this);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(screen);
        setContentView(scroll);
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
        if (missingPermissions().length == 0) {
            start(getIntent());
        } else {
            show("error: Bluetooth permissions denied");
        }
    }

    private String[] missingPermissions() {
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
        if (value == null || value.isEmpty()) {
            throw new IllegalArgumentException("missing input " + name);
        }
        return value;
    }

    private void openAs(Intent intent) {
        show("error: lock family as is not joined yet");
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

    /** Adds a line to the screen, on the main thread. */
    void show(final String line) {
        Log.i(TAG, line);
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
    }

    @Override
    public void keyIsNotFound(int code) {
        show("keyIsNotFound " + code);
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
    }
}

/*
 * Drives one lock-opening run of JustinBle against a simulated lock placed in Bluetooth range, and
 * checks the order of events: the key supplier is asked with the lock's name, then discovery is
 * reported, then the result arrives as access granted.
 */
package com.oblevex.justinmobile.sdk.ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;

import com.alrivo.stubs.SaLock;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;
import com.oblevex.justinmobile.sdk.model.MobileKey;
import com.oblevex.justinmobile.sdk.model.Result;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class JustinBleTest {
    @Test
    public void retrieverGivesTheKeyForTheLockFound() {
        Application app = RuntimeEnvironment.getApplication();
        // Grants the scan and connect permissions and enables the default adapter through
        // Robolectric's shadows.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The lock is built with name SA-7 and the same key string the supplier below returns; the
        // test expects the key request to name SA-7.
        new SaLock(Map.of("name", "SA-7", "key", "MXS1y0D")).placeInRange();
        final List<String> events = new ArrayList<>();
        new JustinBle(app).startLockOpening(lockName -> {
            events.add("key for " + lockName);
            return new MobileKey("MXS1y0D");
        }, new IJustinBleResultAndDiscoverCallback() {
            @Override
            public void onPeripheralFound() {
                events.add("found");
            }

            @Override
            public void onSuccess(Result result) {
                events.add("result " + result.getOpResult());
            }

            @Override
            public void onFailure(JustinException exception) {
                events.add("error " + exception.getErrorCode());
            }
        });
        // Runs queued main-looper tasks over two seconds of simulated time, so the asynchronous
        // callbacks reach events before the assertion.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("[key for SA-7, found, result " + Result.ACCESS_GRANTED + "]", events.toString());
    }
}

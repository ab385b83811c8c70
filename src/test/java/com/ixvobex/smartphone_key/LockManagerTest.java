/*
 * Runs the hf lock flow against the HfLock simulator, either through StartApp.run with its screen
 * text searched, or through a LockManager built by newManager. newManager grants location, turns
 * Bluetooth on and registers an OpenLockService instance for binding. runWithLockFrame subclasses
 * HfLock to drop or corrupt one of the frames the lock sends, so each case ends in a known
 * OpenResult. The last test checks that stopScan, reset, and reset during a pending bind leave no
 * active scan, no LockManager lifecycle callbacks and no bound service.
 */
package com.ixvobex.smartphone_key;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.os.Looper;

import com.alrivo.smartLockModule.SmartLockActivity;
import com.alrivo.smartLockModule.StartApp;
import com.alrivo.stubs.HfLock;
import com.ixvobex.smartphone_key.connection.DoorOpenConnection;
import com.ixvobex.smartphone_key.net.model.IxvobexKey;
import com.ixvobex.smartphone_key.receiver.LockResult;
import com.ixvobex.smartphone_key.service.OpenLockService;

import io.reactivex.observers.TestObserver;
import io.reactivex.schedulers.Schedulers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class LockManagerTest {
    /**
     * The key both the app and the lock hold by default; a different key sent by the app gives
     * INVALID_KEY.
     */
    private static final String KEY = "oKGio6SlpqeoqaqrrK2ur7CxsrO0tba3uLm6u7y9vr/AwcLDxA==";
    /**
     * StartApp configuration for an hfsdk open call on lock 4660; each test appends the key the
     * app sends.
     */
    private static final String OPEN = "family=hfsdk lock=4660 call=open key=";
    private OpenLockService service;

    @Test
    public void opensAnHfLockThroughTheStart() {
        String screen = StartApp.run(OPEN + KEY, "hf number=4660 version=2 key=" + KEY, true);
        assertTrue(screen, screen.contains("onLockOpened OpenResult{result=DOORS_OPEN_SUCCESS, batteryLevel=0, "
                + "batteryStatus=BATTERY_OK, roomNumber='4660'}"));
    }

    @Test
    public void anotherKeyGetsTheLocksResult() {
        // The lock holds KEY but the app sends AAAA; the lock's answer reaches onFailure as
        // INVALID_KEY.
        String screen = StartApp.run(OPEN + "AAAA", "hf number=4660 version=1 key=" + KEY, true);
        assertTrue(screen, screen.contains("onFailure OpenResult{result=INVALID_KEY,"));
    }

    @Test
    public void aLockFrameWithAWrongCrcEndsTheAuthentication() {
        // A broken CRC in the lock's first frame fails authentication step 1; in its second frame,
        // step 2.
        assertTrue(runWithLockFrame(1, false).contains("result=INVALID_AUTHENTICATED_1_CRC"));
        assertTrue(runWithLockFrame(2, false).contains("result=INVALID_AUTHENTICATED_2_CRC"));
    }

    @Test
    public void aLockThatDoesNotAnswerTimesOut() {
        assertTrue(runWithLockFrame(1, true).contains("result=ENABLE_NOTIFICATION_TIMEOUT"));
        assertTrue(runWithLockFrame(2, true).contains("result=DEVICE_RESPONSE_ERROR"));
    }

    @Test
    public void aLockFrameWithAWrongHeaderEndsTheOpening() {
        // A broken header in any of the first three frames ends in DEVICE_RESPONSE_ERROR through
        // onFailure.
        for (int n = 1; n <= 3; n++) {
            String screen = runWithLockFrame(n, null);
            assertTrue(screen, screen.contains("onFailure OpenResult{result=DEVICE_RESPONSE_ERROR,"));
        }
    }

    @Test
    public void openLockRxRunsThroughASchedulerSwitchAndCompletes() throws Exception {
        LockManager manager = newManager();
        HfLock lock = new HfLock(Map.of("number", "4660", "key", KEY));
        lock.placeInRange();
        TestObserver<OpenResult> results = new TestObserver<>();
        // observeOn moves delivery to Schedulers.single, so values arrive on another thread while
        // the lock flow still needs the main looper, which only runs when the test idles it.
        manager.openLockRx("4660", KEY).observeOn(Schedulers.single()).subscribe(results);
        // Idles the main looper in 100 ms steps until the observer terminates or 20 s of real time
        // pass; the short sleep gives the single-scheduler thread time to deliver.
        for (long end = System.currentTimeMillis() + 20000; !results.isTerminated() && System.currentTimeMillis() < end; ) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(5);
        }
        // Left out of range before the assertions, so a failing assertion still doesn't leave the
        // lock in range.
        lock.leaveRange();
        // openLockRx emits two values before completing; the second is the open result.
        results.assertComplete().assertValueCount(2);
        assertEquals(LockResult.DOORS_OPEN_SUCCESS, results.values().get(1).getResult());
    }

    @Test
    public void stopScanAndResetReleaseTheScanTheCallbacksAndTheService() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LockManager manager = newManager();
        // A connection for lock 4660; after startScan and then stopScan, the shadow LE scanner
        // must list no active scan.
        DoorOpenConnection connection = new DoorOpenConnection(app, new IxvobexKey(-1, "4660", KEY, "", -1, new Date()),
                null, false);
        connection.startScan();
        connection.stopScan();
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner()).getActiveScans().isEmpty());

        manager.openLock("4660", KEY, null);
        // Lets main-looper work posted by openLock run before reset.
        shadowOf(Looper.getMainLooper()).idle();
        manager.reset();
        service.onUnbind(null); // as Android does on the unbind
        // Reads Application's private list of activity lifecycle callbacks by reflection; after
        // reset, none may be of a class named under LockManager, which covers its nested and
        // anonymous classes.
        Field callbacks = Application.class.getDeclaredField("mActivityLifecycleCallbacks");
        callbacks.setAccessible(true);
        for (Object callback : (List<?>) callbacks.get(app)) {
            assertFalse(callback.toString(), callback.getClass().getName().startsWith(LockManager.class.getName()));
        }
        // reset while the bind is still pending
        manager.openLock("4660", KEY, null);
        // Reset straight after openLock, with no looper idle, must still leave no bound service
        // connection.
        manager.reset();
        assertTrue(shadowOf(app).getBoundServiceConnections().isEmpty());
    }

    /**
     * A LockManager of a new activity, with the location permission, Bluetooth on and OpenLockService to bind (as in
     * StartApp, unbinding tells the connection nothing).
     */
    private LockManager newManager() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The service instance is kept in the field for the onUnbind call, and its binder is
        // registered for the component so LockManager's bindService connects to it.
        service = Robolectric.buildService(OpenLockService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenLockService.class),
                service.onBind(null));
        return new LockManager(Robolectric.buildActivity(SmartLockActivity.class).create().get());
    }

    /**
     * Opens the HF stand-in whose n-th frame to the app is dropped (drop), sent with its CRC broken (!drop) or with
     * its header broken (null).
     */
    private static String runWithLockFrame(final int n, final Boolean drop) {
        // Counts the frames the lock sends through notify; n is 1-based and only the n-th frame is
        // changed.
        HfLock lock = new HfLock(Map.of("number", "4660", "key", KEY)) {
            private int sent;

            @Override
            protected void notify(UUID characteristic, byte[] value, long delayMs) {
                if (++sent == n) {
                    if (drop == null) {
                        // Flips bit 2 of byte 1, which these tests treat as the frame header.
                        value[1] ^= 4;
                    } else if (drop) {
                        // Returning before super.notify drops the frame, so the app never receives
                        // it.
                        return;
                    } else {
                        // Flips the low bit of the last byte, the frame's CRC in these tests.
                        value[value.length - 1] ^= 1;
                    }
                }
                super.notify(characteristic, value, delayMs);
            }
        };
        lock.placeInRange();
        // No lock is described to StartApp; the subclassed lock placed in range above is the one
        // the flow finds.
        String screen = StartApp.run(OPEN + KEY, "", true);
        lock.leaveRange();
        return screen;
    }
}

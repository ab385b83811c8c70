package com.alrivo.smartLockModule;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.alrivo.stubs.StandInLock;
import com.alrivo.stubs.StandInLocks;
import com.ixvobex.smartphone_key.service.OpenLockService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app as its host does, from the command line (see the README): -Dstart="family=.. name=value ..." are the
 * launcher Intent's extras, -Dlock="NAME name=value ..." the stand-in lock put in range (none when empty), and
 * -Dbluetooth=off switches Bluetooth off. Prints what the screen shows once the run has ended.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * Screen lines that start with one of these mark the run as ended.
     */
    private static final String[] END = {"lockIsActive", "lockDidError", "keyIsNotFound", "error:", "finished"};

    @Test
    public void start() {
        String screen = run(System.getProperty("start", ""), System.getProperty("lock", ""),
                !"off".equals(System.getProperty("bluetooth")));
        System.out.println("=== screen ===\n" + screen + "==============");
    }

    /**
     * Starts SmartLockActivity with the extras of start, the stand-in lock of lock in range, and lets the run go
     * until the screen shows an end (and 8 s more for what follows it) or the app's search timeout and 30 s have
     * passed (and the search timeout and 2 s in real time). Returns the screen's text.
     */
    public static String run(String start, String lock, boolean bluetoothOn) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.ACCESS_FINE_LOCATION);
        // The manifest requires Bluetooth LE, so the app only runs on devices that have it.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetoothOn);
        StandInLock standIn = null;
        // The binder is set before the activity is built, so bindService calls made during setup
        // find it.
        bindServices(app);
        if (!lock.trim().isEmpty()) {
            // Splits at the first run of whitespace: "NAME a=1 b=2" gives the name "NAME" and "a=1
            // b=2".
            String[] words = lock.trim().split("\\s+", 2);
            standIn = StandInLocks.place(words[0], parse(words.length > 1 ? words[1] : ""));
            standIn.placeInRange();
        }
        Intent intent = new Intent(app, SmartLockActivity.class);
        for (Map.Entry<String, String> extra : parse(start).entrySet()) {
            intent.putExtra(extra.getKey(), extra.getValue());
        }
        ActivityController<SmartLockActivity> controller = Robolectric.buildActivity(SmartLockActivity.class, intent);
        SmartLockActivity activity = controller.setup().get();
        // Looper time in ms, counted down by 100 per step. The seconds are multiplied as a long.
        long left = (Defines.LOCK_SEARCH_TIMEOUT + 30) * 1000L;
        // Stays -1 until an end shows, then counts down from 8000; at 0 the loop stops, even if
        // either clock has time left.
        long afterEnd = -1;
        // Timers on the app's own threads (the bundled HF-type SDK's) run on real time: the search timeout passes in both.
        long realEnd = System.currentTimeMillis() + (Defines.LOCK_SEARCH_TIMEOUT + 2) * 1000L;
        while ((left > 0 || System.currentTimeMillis() < realEnd) && afterEnd != 0) {
            // Moves the main looper's clock 100 ms on without waiting in real time.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            left -= 100;
            if (afterEnd > 0) {
                afterEnd -= 100;
            } else if (afterEnd < 0 && ended(activity.screenText())) {
                afterEnd = 8000;
            }
            try {
                // A short real sleep gives the app's own threads time to run and lets real time
                // reach realEnd.
                Thread.sleep(2);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag set; the loop goes on.
                Thread.currentThread().interrupt();
            }
        }
        String screen = activity.screenText();
        // The screen is read before teardown, so the text is the run's, not the teardown's.
        controller.pause().stop().destroy();
        if (standIn != null) {
            // Undoes placeInRange.
            standIn.leaveRange();
        }
        return screen;
    }

    /**
     * As Android does, a bindService call to one of the app's services gets that service, created, bound, and an
     * unbindService call tells the connection nothing. Robolectric hands a bound service's binder only where one is
     * set: set the HF-type SDK's.
     */
    private static void bindServices(Application app) {
        // Otherwise Robolectric calls onServiceDisconnected on unbindService, which Android does
        // not.
        shadowOf(app).setUnbindServiceCallsOnServiceDisconnected(false);
        Intent intent = new Intent(app, OpenLockService.class);
        // Created once here; every bind to this component gets this one binder.
        Service service = Robolectric.buildService(OpenLockService.class, intent).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, OpenLockService.class),
                service.onBind(intent));
    }

    private static boolean ended(String screen) {
        for (String line : screen.split("\n")) {
            for (String end : END) {
                if (line.startsWith(end)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** "a=1 b=x y" is not supported: values hold no spaces. */
    static Map<String, String> parse(String words) {
        Map<String, String> map = new LinkedHashMap<>();
        // An empty text gives one empty word, which has no '=' and is skipped. Words starting with
        // '=' are skipped too. A repeated name keeps its first place and takes the later value.
        for (String word : words.trim().split("\\s+")) {
            int eq = word.indexOf('=');
            if (eq > 0) {
                map.put(word.substring(0, eq), word.substring(eq + 1));
            }
        }
        return map;
    }
}

/*
 * Tests the central-scan parts in isolation. PacketInputStream and AdvertisingData read
 * advertisement bytes, while RescheduledTask and BleScanner are driven by idling the main looper
 * through CallbackHandler. A ScanService subclass counts the sessions it is asked to create. The
 * shared seen list records each task run or scan, so its size after a given idle shows how many
 * times the code ran.
 */
package app.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;

import com.assaabloy.mobilekeys.api.ApiConfiguration;
import com.assaabloy.mobilekeys.api.MobileKeysApi;
import com.assaabloy.mobilekeys.api.ble.BluetoothMode;
import com.assaabloy.mobilekeys.api.ble.OpeningTrigger;
import com.assaabloy.mobilekeys.api.ble.OpeningTriggerMediator;
import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.ScanConfiguration;
import com.assaabloy.mobilekeys.api.hce.NfcParameters;
import com.assaabloy.mobilekeys.api.network.NetworkParameters;

import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/** The central scan's parts: advertisement parsing, the scanners' timing and permission check, and the scan service. */
@RunWith(RobolectricTestRunner.class)
public class DeviceScanningTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final TaskExecutor executor = new CallbackHandler(new Handler(Looper.getMainLooper()));
    private final List<String> seen = new ArrayList<>();

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void advertisementElementsAndFlagsAreRead() {
        // Each element starts with a length byte covering its type and value. Here 2, 9, 'A' is
        // type 9 with value 'A', and 1, 8 is type 8 with an empty value. Past the last byte,
        // readObject returns null.
        PacketInputStream in = new PacketInputStream(new byte[]{2, 9, 'A', 1, 8});
        assertEquals(9, in.readObject().getType());
        AdStructure last = in.readObject();
        assertEquals(8, last.getType());
        assertEquals(0, last.getValue().length);
        assertNull(in.readObject());

        // The two inputs differ only in their second byte: 0x40 there marks the advertisement as
        // background, and 0 does not.
        assertTrue(AdvertisingData.parseWithDefault(ByteBuffer.wrap(new byte[]{0x14, 0x40, -60, -60, -60}), (short) 302, null).isBackground());
        assertFalse(AdvertisingData.parseWithDefault(ByteBuffer.wrap(new byte[]{0x14, 0, -60, -60, -60}), (short) 302, null).isBackground());
    }

    @Test
    public void rescheduledTaskRunsOnceUnlessRepeatingAndCancelDropsThePendingRun() {
        // Runs 1000 ms after each reschedule; without the repeating flag it runs once per
        // reschedule.
        RescheduledTask<Void> once = new RescheduledTask<>(executor, v -> seen.add("once"), 1000);
        once.reschedule();
        // Five seconds of idling still gives a single run, so a non-repeating task does not fire
        // again on its own.
        idle(5000);
        assertEquals(List.of("once"), seen);

        once.reschedule();
        idle(500);
        // The pending run is cancelled 500 ms in, and the new reschedule counts 1000 ms from this
        // point. After 900 more ms nothing has run, although the cancelled run would have fired
        // 400 ms into that idle.
        once.cancel();
        once.reschedule();
        idle(900);
        assertEquals(1, seen.size());
        idle(5000);
        assertEquals(2, seen.size());

        // Repeats with a 1000 ms period: over 3500 ms it runs at 1000, 2000 and 3000 ms, taking
        // the count from 2 to 5.
        new RescheduledTask<Void>(executor, v -> seen.add("repeating"), 1000, true).reschedule();
        idle(3500);
        assertEquals(5, seen.size());
    }

    @Test
    public void scannersCheckThePermissionAndStartTheirScan() {
        // With both permissions denied, hasBlePermission must report false.
        shadowOf(context).denyPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        LeScanner scanner = new LeScanner(context, executor, null,
                new ScanConfiguration(null, BluetoothMode.CENTRAL, false, true, new HashMap<>(), null, null));
        assertFalse(scanner.hasBlePermission());

        // Every settings method answers 100L, whatever it is asked.
        ScanConfig.Settings settings = (ScanConfig.Settings) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{ScanConfig.Settings.class}, (p, m, a) -> 100L);
        // The subclass replaces the platform scan calls, so scheduleScanNow only records a scan
        // and the test checks the timing around it.
        BleScanner older = new BleScanner(executor, context, settings, null) {
            @Override
            public boolean performScan() {
                seen.add("scan");
                return true;
            }

            @Override
            public boolean stopScan() {
                return true;
            }

            @Override
            public boolean isAlreadyScanning() {
                return false;
            }
        };
        older.scheduleScanNow();
        idle(1000);
        // Within 1000 ms of scheduleScanNow exactly one scan has started, and the scanner counts
        // itself as scanning.
        assertEquals(List.of("scan"), seen);
        assertTrue(older.isScanning());
    }

    /** Counts the sessions it is asked to create; the session itself is not built here. */
    public static class CountingScanService extends ScanService {
        /**
         * Static, so the count carries across the service instances built within one test.
         */
        static int sessions;

        @Override
        public ScanConfiguration getScanConfiguration() {
            return null;
        }

        /**
         * Quits the looper thread it was given and then throws, so no session is actually built;
         * the exception propagates out of startCommand.
         */
        @Override
        public BluetoothModeController createSession(ScanConfiguration config, LooperThread thread) {
            sessions++;
            thread.quitLooper();
            throw new IllegalStateException("session " + sessions);
        }
    }

    /**
     * startCommand is expected to fail whenever a session is created. The exception is swallowed
     * so that the test can go on to check the count.
     */
    private static void start(ServiceController<CountingScanService> service) {
        try {
            service.startCommand(0, 1);
        } catch (RuntimeException expected) {
            // thrown by createSession
        }
    }

    @Test
    public void scanServiceCreatesItsSessionOnceItMayScanAndAgainAfterItWasDestroyed() {
        // The API is initialized with a BLE-only proximity configuration before any start, and the
        // package manager is then told the device supports BLE.
        MobileKeysApi.getInstance().initialize(context, new ApiConfiguration("com.alrivo.intercity", "Intercity"),
                new ScanConfiguration(new OpeningTriggerMediator(OpeningTrigger.ConnectionMode.BLE_ONLY, null, false,
                        EnumSet.of(OpeningType.PROXIMITY), 3000), BluetoothMode.CENTRAL, false, true, new HashMap<>(), null, null),
                new NfcParameters(1, 2000, 0, false, () -> true), new NetworkParameters(5000, 5000));
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(context).denyPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        ServiceController<CountingScanService> service = Robolectric.buildService(CountingScanService.class).create();
        start(service);
        // With the scan permissions denied, starting the service asks for no session.
        assertEquals(0, CountingScanService.sessions);

        shadowOf(context).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        start(service);
        start(service);
        // Once the permissions are granted, the first start creates a session and the second start
        // does not create another.
        assertEquals(1, CountingScanService.sessions);

        service.destroy();
        // After destroy, a newly built service creates its session again, bringing the count to 2.
        start(Robolectric.buildService(CountingScanService.class).create());
        assertEquals(2, CountingScanService.sessions);
        ScanService.Companion.stopScanning(context);
    }
}

/*
 * Checks the peripheral side against Robolectric's Bluetooth shadows. GattServerManager.openServer
 * must report a started server only when the stack answers the added service with success.
 * LollipopAdvertiser, built while Bluetooth is off, must still advertise once Bluetooth is turned
 * on. The shadowed GATT server decides the stack's answer from a static status that is set before
 * each start. A reflective stub records every listener and settings call by method name, so the
 * tests can check what the manager told its listener.
 */
package app.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattServer;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.ContextWrapper;
import android.os.Handler;
import android.os.Looper;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothGattServer;

/**
 * The SDK's peripheral role: the GATT server it serves readers from and the advertiser that announces it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = BlePeripheralTest.AnsweringGattServer.class)
public class BlePeripheralTest {

    /** A stack that refuses the service (no answer follows) or answers it with {@link #status}. */
    @Implements(BluetoothGattServer.class)
    public static class AnsweringGattServer extends ShadowBluetoothGattServer {
        /**
         * Shared by every server the test opens, which is why startServer sets it before each
         * start. When it is null, addService returns false and no onServiceAdded callback follows.
         */
        static Integer status;

        @Implementation
        protected boolean addService(BluetoothGattService service) {
            if (status != null) {
                getGattServerCallback().onServiceAdded(status, service);
            }
            return status != null;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final TaskExecutor executor = new CallbackHandler(new Handler(Looper.getMainLooper()));
    private final List<String> calls = new ArrayList<>();

    /** Answers each call with the value that follows its method name in {@code answers}, recording it. */
    @SuppressWarnings("unchecked")
    private <T> T stub(Class<T> type, Object... answers) {
        List<Object> values = Arrays.asList(answers);
        // Any method not named in answers returns null. For example, stub(T, "getVersion", 1)
        // answers getVersion with 1 and adds "getVersion" to calls.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (proxy, method, args) -> {
            calls.add(method.getName());
            int at = values.indexOf(method.getName());
            return at < 0 ? null : values.get(at + 1);
        });
    }

    private boolean startServer(Integer status) throws InterruptedException {
        AnsweringGattServer.status = status;
        // Whatever service name is asked for, this wrapper hands back the application's
        // BluetoothManager.
        ContextWrapper context = new ContextWrapper(app) {
            @Override
            public Object getSystemService(String name) {
                return app.getSystemService(BluetoothManager.class);
            }
        };
        ScannerSettings settings = stub(ScannerSettings.class, "getServiceIds", List.of(7),
                "getUuidBase", "00009800-0000-1000-8000-00177a", "getCharacteristicBase", "00009801-0000-1000-8000-00177a",
                "getDescriptorUuid", "00002902-0000-1000-8000-00805f9b34fb");
        GattServerManager manager = new GattServerManager(executor, context, stub(ScannerListener.class), settings);
        boolean[] started = new boolean[1];
        // openServer runs on its own thread, and the test waits for it at most 2 seconds. Even
        // when no answer comes (status null) it must return within that time, which the isAlive
        // check enforces. The one-element array carries the result out of the lambda.
        Thread start = new Thread(() -> started[0] = manager.openServer());
        start.setDaemon(true);
        start.start();
        start.join(2000);
        assertFalse("the start waits for an answer that never comes", start.isAlive());
        return started[0];
    }

    @Test
    public void aServiceTheStackRefusesOrFailsIsNoStartedServer() throws InterruptedException {
        assertTrue(startServer(BluetoothGatt.GATT_SUCCESS));
        // Only a successful answer reaches the listener through notifyServerStarted. calls is
        // cleared so that the two failure cases are checked on their own.
        assertTrue(calls.contains("notifyServerStarted"));
        calls.clear();
        assertFalse(startServer(BluetoothGatt.GATT_FAILURE));
        assertFalse(startServer(null));
        assertFalse(calls.contains("notifyServerStarted"));
    }

    @Test
    public void anAdvertiserBuiltWhileBluetoothIsOffAdvertisesOnceItIsOnWithAWholeBeaconFrame() {
        BluetoothAdapter adapter = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(adapter).setEnabled(false);
        shadowOf(adapter).setBleScanAlwaysAvailable(false);
        // With the adapter off and scanning not always available, the adapter offers no
        // advertiser, so LollipopAdvertiser is constructed without one.
        assertNull(adapter.getBluetoothLeAdvertiser());
        AdvertiserConfig config = stub(AdvertiserConfig.class, "getServiceIndices", List.of(7),
                "getServiceUuidBase", "00009800-0000-1000-8000-00177a", "getServiceUuidHex", "00009800-0000-1000-8000-00177a",
                "getIdHex", "0102030405", "hasManufacturerData", true, "getDataSet", Collections.emptySet(),
                "getVersion", 1, "getManufacturerId", 0x012D, "isBroadcastEnabled", true,
                "getAdvertiseMode", 0, "getTxPowerLevel", 0);
        LollipopAdvertiser advertiser = new LollipopAdvertiser(app, executor, config, stub(AdvertiserListener.class));

        // Enabling Bluetooth afterwards is enough: startAdvertising obtains the advertiser at that
        // point and succeeds.
        shadowOf(adapter).setEnabled(true);
        assertTrue(advertiser.startAdvertising());
        byte[] beacon = shadowOf(adapter.getBluetoothLeAdvertiser()).getLastAdvertisingData()
                .getManufacturerSpecificData().get(0x004C);
        // The frame under manufacturer id 0x004C is 23 bytes long, and its second byte holds the
        // length after the first two bytes, which is 21.
        assertEquals(23, beacon.length);
        assertEquals(beacon.length - 2, beacon[1]);
        // Bytes 18 to 22 are the first four bytes of the id 0102030405 followed by 0xB5.
        assertArrayEquals(new byte[]{1, 2, 3, 4, (byte) 0xB5}, Arrays.copyOfRange(beacon, 18, 23));
    }
}

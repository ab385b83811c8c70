/*
 * Tests cover the MS lock family: StartApp.run scenarios with keys built from smart-key JSON, and
 * a direct test of MSTBleInterface against an MsLock in range. json builds the smart-key JSON for
 * a room of system 77, and key passes it through MsLock.key into the start inputs. The scenarios
 * vary the reservation, the special fields, the key's encoding and the lock's room or behaviour,
 * and each expected screen lists the callbacks in order.
 */
package com.alrivo.smartLockModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Base64;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alrivo.smartLockModule.mstblelib.MSTBleInterface;
import com.alrivo.smartLockModule.mstblelib.MSTBleUtils;
import com.alrivo.smartLockModule.mstblelib.MSTsmartkey;
import com.alrivo.stubs.MsLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class MSLockManagerTest {
    /**
     * The lock uid and a reservation with an id, appended to every start that should reach the
     * lock.
     */
    private static final String RESERVATION = " lockUid=101 reservation={\"reservationID\":\"R42\"}";

    /** The smart-key JSON for room of system 77, with the fields of extra ahead of its rooms. */
    private static String json(int room, String extra) {
        // d3 is 40 bytes in Base64 without line breaks: the first four are 0, 77, 0 and the room,
        // so room 101 gives 0, 77, 0, 101, and the rest stay zero.
        String d3 = Base64.encodeToString(Arrays.copyOf(new byte[] {0, 77, 0, (byte) room}, 40), Base64.NO_WRAP);
        return "{\"sc\":77," + extra + "\"rm\":[{\"p\":" + room + ",\"l\":\"" + room + "\"}],\"d3\":\"" + d3
                + "\",\"a3\":\"" + MsLock.A3 + "\"}";
    }

    /** The start's MS inputs for a key to room of system 77. */
    private static String key(int room) throws Exception {
        // Adds the s3 field ahead of the rooms; the next test shows that a key without it fails as
        // invalid.
        return "family=ms key=" + MsLock.key(json(room, "\"s3\":\"AQ==\","));
    }

    @Test
    public void keyForTheLocksRoomOpens() throws Exception {
        // A key for room 101 matches the lock of system 77, room 101, so the lock opens.
        String screen = StartApp.run(key(101) + RESERVATION, "ms system=77 room=101", true);
        assertEquals("family: ms\nlockIsSearching\nlockIsOpening\nlockIsOpen\nlockIsActive\n", screen);
    }

    @Test
    public void refusedAndFailedOpenings() throws Exception {
        // A run leaves its stand-in in range and its last callbacks pending: the runs with a lock come last.
        String noReservation = StartApp.run(key(101) + " lockUid=101 reservation={}", "", true);
        assertEquals("family: ms\nlockDidError " + Defines.ERROR_MSG_INTERNAL_ERROR + "\n", noReservation);
        // No lock is described, so the search finds nothing nearby.
        String noLock = StartApp.run(key(101) + RESERVATION, "", true);
        assertEquals("family: ms\nlockIsSearching\nlockDidError " + Defines.ERROR_MSG_BLE_NOT_FOUND_NEARBY + "\n", noLock);
        // A key without s3 fails as invalid before searching.
        String noSpecials = StartApp.run("family=ms key=" + MsLock.key(json(101, "")) + RESERVATION, "", true);
        assertEquals("family: ms\nlockDidError " + Defines.ERROR_MSG_KEY_INVALID + "\n", noSpecials);
        // This JSON is only Base64-encoded, not passed through MsLock.key, and the app reports an
        // internal error.
        String notEncrypted = Base64.encodeToString(json(101, "\"s3\":\"AQ==\",\"g#\":\"G1\",").getBytes(), Base64.NO_WRAP);
        String plain = StartApp.run("family=ms key=" + notEncrypted + RESERVATION, "", true);
        assertEquals("family: ms\nlockDidError " + Defines.ERROR_MSG_INTERNAL_ERROR + "\n", plain);
        // With drop=1 the run shows lockIsOpening and then lockIsActive, with neither lockIsOpen
        // nor an error.
        String dropped = StartApp.run(key(101) + RESERVATION, "ms system=77 room=101 drop=1", true);
        assertEquals("family: ms\nlockIsSearching\nlockIsOpening\nlockIsActive\n", dropped);
        // A key for room 102 against a lock in room 101 fails as invalid after opening starts;
        // only the start of the screen is checked.
        String otherRoom = StartApp.run(key(102) + RESERVATION, "ms system=77 room=101 type=1 mode=2", true);
        assertTrue(otherRoom, otherRoom.startsWith("family: ms\nlockIsSearching\nlockIsOpening\nlockDidError "
                + Defines.ERROR_MSG_KEY_INVALID + "\n"));
    }

    /** One interface opens the lock again on its second mstOpenDoor, past a neighbour named as no lock is. */
    @Test
    public void oneInterfaceOpensTwice() {
        // A set-up activity supplies the context, and enabling the shadow adapter lets the
        // interface scan.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        List<String> opened = new ArrayList<>();
        // Each opening is broadcast locally as ACTION_OPEN_THE_DOOR and counted in opened.
        LocalBroadcastManager.getInstance(activity).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                opened.add(intent.getAction());
            }
        }, new IntentFilter(MSTBleInterface.ACTION_OPEN_THE_DOOR));
        MSTBleInterface ble = new MSTBleInterface(new MSTBleUtils(activity, Defines.RSSI_MIN_FOR_OPENING, -70),
                activity, new MSTsmartkey(json(101, "\"s3\":\"AQ==\","), "R42".getBytes(StandardCharsets.UTF_8)));
        // A nearby device whose name no lock carries; every scan callback is shown it at RSSI -50.
        BluetoothDevice neighbour = adapter.getRemoteDevice("4D:53:00:00:00:99");
        shadowOf(neighbour).setName("Door=One");
        MsLock lock = new MsLock(new HashMap<>());
        lock.placeInRange();
        // Two rounds on one interface: each calls mstOpenDoor, shows the neighbour to the
        // registered scan callbacks, then runs the main looper 15 seconds ahead so pending work
        // completes.
        for (int i = 0; i < 2; i++) {
            ble.mstOpenDoor();
            for (BluetoothAdapter.LeScanCallback callback : shadowOf(adapter).getLeScanCallbacks()) {
                callback.onLeScan(neighbour, -50, new byte[0]);
            }
            ShadowLooper.idleMainLooper(15, TimeUnit.SECONDS);
        }
        lock.leaveRange();
        // Both rounds must have opened the lock.
        assertEquals(2, opened.size());
    }
}

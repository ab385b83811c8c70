package com.alrivo.smartLockModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.alrivo.stubs.MsLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MSLockManagerTest {
    private static final String RESERVATION = " lockUid=101 reservation={\"reservationID\":\"R42\"}";

    /** The start's MS inputs for a key to room of system 77. */
    private static String key(int room) throws Exception {
        String d3 = Base64.encodeToString(Arrays.copyOf(new byte[] {0, 77, 0, (byte) room}, 40), Base64.NO_WRAP);
        return "family=ms key=" + MsLock.key("{\"sc\":77,\"rm\":[{\"p\":" + room + ",\"l\":\"" + room
                + "\"}],\"s3\":\"AQ==\",\"d3\":\"" + d3 + "\",\"a3\":\"" + MsLock.A3 + "\"}");
    }

    @Test
    public void keyForTheLocksRoomOpens() throws Exception {
        String screen = StartApp.run(key(101) + RESERVATION, "ms system=77 room=101", true);
        assertEquals("family: ms\nlockIsSearching\nlockIsOpening\nlockIsOpen\nlockIsActive\n", screen);
    }

    @Test
    public void refusedAndFailedOpenings() throws Exception {
        // A run leaves its stand-in in range and its last callbacks pending: the run with a lock comes last.
        String noReservation = StartApp.run(key(101) + " lockUid=101 reservation={}", "", true);
        assertEquals("family: ms\nlockDidError " + Defines.ERROR_MSG_INTERNAL_ERROR + "\n", noReservation);
        String noLock = StartApp.run(key(101) + RESERVATION, "", true);
        assertEquals("family: ms\nlockIsSearching\nlockDidError " + Defines.ERROR_MSG_BLE_NOT_FOUND_NEARBY + "\n", noLock);
        String otherRoom = StartApp.run(key(102) + RESERVATION, "ms system=77 room=101 type=1 mode=2", true);
        assertTrue(otherRoom, otherRoom.startsWith("family: ms\nlockIsSearching\nlockIsOpening\nlockDidError "
                + Defines.ERROR_MSG_KEY_INVALID + "\n"));
    }
}

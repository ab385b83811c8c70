/*
 * Tests run the HF lock family end to end through StartApp.run, which takes the start inputs, a
 * description of a lock to place in range (empty when the test places its own HfLock) and whether
 * Bluetooth is on, and returns the callbacks as text lines. Tests that need unusual lock behaviour
 * subclass HfLock, override notify or onDescriptorWrite, and place it in range before the run.
 * Each expected screen lists the callbacks in order, with the error code after lockDidError.
 */
package com.alrivo.smartLockModule;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.alrivo.smartLockModule.encoding.HexUtils;
import com.alrivo.stubs.HfLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.Base64;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class HFLockManagerTest {
    /** Base64 of "room-101-key". */
    private static final String KEY = "cm9vbS0xMDEta2V5";
    /**
     * The app's lock name 101 matches the lock number used in most tests, and its key matches the
     * lock's key.
     */
    private static final String START = "family=hf key=" + KEY + " lockName=101 specialAreas=7";
    /**
     * The callbacks of a successful opening, in order.
     */
    private static final String OPENED = "family: hf\nlockIsSearching\nlockIsOpening\nlockIsOpen\nlockIsActive\n";

    @Test
    public void rightKeyOpensTheLock() {
        assertEquals(OPENED, StartApp.run(START, "hf number=101 key=" + KEY, true));
        // The key bytes sent to the lock are not written to the log.
        String keyHex = HexUtils.bytesToHex(Base64.getDecoder().decode(KEY));
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg, item.msg.contains(keyHex));
        }
    }

    @Test
    public void version1LockOfASpecialAreaOpens() {
        // Lock name 102 does not match lock 101, but the lock's area 5 is among the special areas
        // 3 and 5, and a version 1 lock still opens.
        assertEquals(OPENED, StartApp.run("family=hf key=" + KEY + " lockName=102 specialAreas=3,5",
                "hf number=101 area=5 version=1 key=" + KEY, true));
    }

    @Test
    public void emptyElementOfTheSpecialAreasIsSkipped() {
        // The empty element between the two commas is skipped, so area 5 still matches.
        assertEquals(OPENED, StartApp.run("family=hf key=" + KEY + " lockName=102 specialAreas=3,,5",
                "hf number=101 area=5 key=" + KEY, true));
    }

    @Test
    public void lockSignallingReadyTwiceOpens() {
        // The lock sends two single zero bytes ahead of its 14-byte challenge; the opening must
        // still succeed.
        new HfLock(StartApp.parse("number=101 key=" + KEY)) {
            @Override
            protected void notify(UUID characteristic, byte[] value, long delayMs) {
                if (value.length == 14) { // the challenge
                    super.notify(characteristic, new byte[]{0}, delayMs);
                    super.notify(characteristic, new byte[]{0}, delayMs);
                }
                super.notify(characteristic, value, delayMs);
            }
        }.placeInRange();
        assertEquals(OPENED, StartApp.run(START, "", true));
    }

    @Test
    public void otherKeyShowsTheLocksCode() {
        // With a different key the app reports the lock's code 2002 right after lockIsOpening.
        String screen = StartApp.run("family=hf key=b3RoZXI= lockName=101 specialAreas=7", "hf number=101 key=" + KEY,
                true);
        assertTrue(screen, screen.contains("lockIsOpening\nlockDidError 2002\n"));
    }

    @Test
    public void lockOfOtherNumberAndAreaIsNotFound() {
        // Lock 102 in area 5 matches neither lock name 101 nor special area 7, so the search ends
        // in error 3.
        String screen = StartApp.run(START, "hf number=102 area=5 key=" + KEY, true);
        assertEquals("family: hf\nlockIsSearching\nlockDidError 3\n", screen);
    }

    @Test
    public void bluetoothOffIsDisabledError() {
        // With Bluetooth off the run reports error 1 without searching.
        assertEquals("family: hf\nlockDidError 1\n", StartApp.run(START, "hf number=101 key=" + KEY, false));
    }

    @Test
    public void lockRefusingTheKeyDataIsKeyInvalid() {
        // The lock's 8-byte notification is replaced by the bytes 0 and 3; the app reports error 4
        // and then returns to active.
        new HfLock(StartApp.parse("number=101 key=" + KEY)) {
            @Override
            protected void notify(UUID characteristic, byte[] value, long delayMs) {
                // "invalid card data" in place of the result
                super.notify(characteristic, value.length == 8 ? new byte[]{0, 3} : value, delayMs);
            }
        }.placeInRange();
        String screen = StartApp.run(START, "", true);
        assertTrue(screen, screen.endsWith("lockIsOpening\nlockDidError 4\nlockIsActive\n"));
    }

    @Test
    public void silentLockIsConnectionError() {
        // A lock that ignores descriptor writes makes the opening end in error 6, followed by
        // lockIsActive.
        new HfLock(StartApp.parse("number=101 key=" + KEY)) {
            @Override
            protected void onDescriptorWrite(UUID characteristic, UUID descriptor, byte[] value) {
            }
        }.placeInRange();
        String screen = StartApp.run(START, "", true);
        assertTrue(screen, screen.endsWith("lockIsOpening\nlockDidError 6\nlockIsActive\n"));
    }
}

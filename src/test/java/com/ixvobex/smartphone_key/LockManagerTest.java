package com.ixvobex.smartphone_key;

import static org.junit.Assert.assertTrue;

import com.alrivo.smartLockModule.StartApp;
import com.alrivo.stubs.HfLock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class LockManagerTest {
    private static final String KEY = "oKGio6SlpqeoqaqrrK2ur7CxsrO0tba3uLm6u7y9vr/AwcLDxA==";
    private static final String OPEN = "family=hfsdk lock=4660 call=open key=";

    @Test
    public void opensAnHfLockThroughTheStart() {
        String screen = StartApp.run(OPEN + KEY, "hf number=4660 version=2 key=" + KEY, true);
        assertTrue(screen, screen.contains("onLockOpened OpenResult{result=DOORS_OPEN_SUCCESS, batteryLevel=0, "
                + "batteryStatus=BATTERY_OK, roomNumber='4660'}"));
    }

    @Test
    public void anotherKeyGetsTheLocksResult() {
        String screen = StartApp.run(OPEN + "AAAA", "hf number=4660 version=1 key=" + KEY, true);
        assertTrue(screen, screen.contains("onFailure OpenResult{result=INVALID_KEY,"));
    }

    @Test
    public void aLockFrameWithAWrongCrcEndsTheAuthentication() {
        assertTrue(runWithLockFrame(1, false).contains("result=INVALID_AUTHENTICATED_1_CRC"));
        assertTrue(runWithLockFrame(2, false).contains("result=INVALID_AUTHENTICATED_2_CRC"));
    }

    @Test
    public void aLockThatDoesNotAnswerTimesOut() {
        assertTrue(runWithLockFrame(1, true).contains("result=ENABLE_NOTIFICATION_TIMEOUT"));
        assertTrue(runWithLockFrame(2, true).contains("result=DEVICE_RESPONSE_ERROR"));
    }

    /** Opens the HF stand-in whose n-th frame to the app is dropped, or sent with its CRC broken. */
    private static String runWithLockFrame(final int n, final boolean drop) {
        HfLock lock = new HfLock(Map.of("number", "4660", "key", KEY)) {
            private int sent;

            @Override
            protected void notify(UUID characteristic, byte[] value, long delayMs) {
                if (++sent == n) {
                    if (drop) {
                        return;
                    }
                    value[value.length - 1] ^= 1;
                }
                super.notify(characteristic, value, delayMs);
            }
        };
        lock.placeInRange();
        String screen = StartApp.run(OPEN + KEY, "", true);
        lock.leaveRange();
        return screen;
    }
}

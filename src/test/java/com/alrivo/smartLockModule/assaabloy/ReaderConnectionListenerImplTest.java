/*
 * Feeds reader connection events to ReaderConnectionListenerImpl and checks which calls each one
 * makes, using recording proxies for the controller and the delegate that write into one shared
 * buffer. Each listener gets its own timeout runnable, posted ten seconds out on the main looper.
 * Idling past that time shows whether any event left its timeout pending, because a runnable that
 * is still posted would append "timeout" to the buffer.
 */
package com.alrivo.smartLockModule.assaabloy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.alrivo.smartLockModule.Defines;
import com.alrivo.smartLockModule.LockManagerDelegate;
import com.assaabloy.mobilekeys.api.ReaderConnectionController;
import com.assaabloy.mobilekeys.api.ble.OpeningResult;
import com.assaabloy.mobilekeys.api.ble.OpeningStatus;
import com.assaabloy.mobilekeys.api.ble.OpeningType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Proxy;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ReaderConnectionListenerImplTest {
    private final StringBuilder calls = new StringBuilder();

    /** Records each call as its name and first argument. */
    private <T> T recorder(Class<T> type) {
        // Every method of the proxy appends its name, plus its first argument when it has any, to
        // the shared calls buffer and returns null.
        return type.cast(Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> {
                    calls.append(method.getName()).append(args == null ? "" : " " + args[0]).append(' ');
                    return null;
                }));
    }

    private ReaderConnectionListenerImpl listener() {
        Handler handler = new Handler(Looper.getMainLooper());
        Runnable timeout = () -> calls.append("timeout ");
        // Posted before the listener is built, like a search timeout already running; the listener
        // gets both the handler and this runnable so it can remove it.
        handler.postDelayed(timeout, 10_000);
        return new ReaderConnectionListenerImpl(recorder(ReaderConnectionController.class), handler, timeout,
                recorder(LockManagerDelegate.class));
    }

    private static OpeningResult result(OpeningStatus status) {
        // Empty payload; only the status matters to the listener.
        return new OpeningResult(status, new byte[0], OpeningType.PROXIMITY);
    }

    /** Each reader connection event cancels the search timeout; an end also stops scanning and reports its result. */
    @Test
    public void connectionEventsAreReported() {
        listener().onReaderConnectionOpened(null, OpeningType.PROXIMITY);
        listener().onReaderConnectionClosed(null, result(OpeningStatus.SUCCESS));
        listener().onReaderConnectionClosed(null, result(OpeningStatus.REJECTED));
        listener().onReaderConnectionFailed(null, OpeningType.PROXIMITY, OpeningStatus.TIMED_OUT);
        listener().onReaderConnectionFailed(null, OpeningType.PROXIMITY, OpeningStatus.READER_FAILURE);
        // Runs the main looper past the 10 s delay. The expected string holds no "timeout", so
        // each of the five listeners must have removed its runnable.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        // Opening records nothing. SUCCESS stops scanning and reports open, REJECTED maps to
        // invalid key, TIMED_OUT to not found nearby, and READER_FAILURE to connection error.
        assertEquals("stopScanning lockIsOpen stopScanning lockDidError " + Defines.ERROR_MSG_KEY_INVALID
                + " stopScanning lockDidError " + Defines.ERROR_MSG_BLE_NOT_FOUND_NEARBY
                + " stopScanning lockDidError " + Defines.ERROR_MSG_BLE_CONNECTION_ERROR + " ", calls.toString());
    }
}

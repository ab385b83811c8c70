/*
 * Tests check that SessionTaskRunner runs a task off the main looper, reports itself connected
 * while the task runs, and hands the KeysCallbackAdapter the task returns to a MobileKeysCallback
 * on the main thread. Under Robolectric the main looper runs only when idled, so awaitCallbacks
 * sleeps and idles it in turns until enough entries appear.
 */
package app.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.assaabloy.mobilekeys.api.MobileKeysCallback;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The task runner behind SessionHandler: tasks run off the main thread, their results reach the callback on it. */
@RunWith(RobolectricTestRunner.class)
public class SessionTaskRunnerTest {
    /**
     * Copy-on-write because the worker thread and the main thread both add entries.
     */
    private final List<String> seen = new CopyOnWriteArrayList<>();
    private final MobileKeysCallback callback = new MobileKeysCallback() {
        @Override
        public void handleMobileKeysTransactionCompleted() {
            seen.add("completed on " + Thread.currentThread().getName());
        }

        @Override
        public void handleMobileKeysTransactionFailed(MobileKeysException e) {
            seen.add("failed " + e.getErrorCode() + " " + (e.getCause() instanceof ApiException));
        }
    };

    @Test
    public void taskRunsOnTheWorkerAndItsResultReachesTheCallbackOnTheMainThread() throws Exception {
        SessionTaskRunner runner = new SessionTaskRunner();
        runner.onClose(() -> {
            // Records, from inside the task, whether the runner reports connected and whether the
            // task runs on the main looper.
            seen.add("busy " + runner.isConnected() + " main " + (Looper.myLooper() == Looper.getMainLooper()));
            return new KeysCallbackAdapter(callback);
        });
        awaitCallbacks(2);

        assertEquals("busy true main false", seen.get(0));
        assertEquals("completed on " + Looper.getMainLooper().getThread().getName(), seen.get(1));
        assertTrue(!runner.isConnected());
    }

    @Test
    public void failureReachesTheCallbackWithTheErrorCodeOfTheSameName() throws Exception {
        // An adapter built with an ApiException delivers a failure whose MobileKeysException
        // carries the error code of the same name and has the ApiException as its cause.
        new SessionTaskRunner().onOpen(() -> new KeysCallbackAdapter(callback, new ApiException(InternalErrorCode.SDK_BUSY)));
        awaitCallbacks(1);

        assertEquals("failed SDK_BUSY true", seen.get(0));
    }

    private void awaitCallbacks(int count) throws InterruptedException {
        // At most 500 rounds of 10 ms, about five seconds, before giving up and letting the
        // assertions report what was seen.
        for (int i = 0; i < 500 && seen.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}

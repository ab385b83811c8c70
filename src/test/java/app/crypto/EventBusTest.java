/*
 * Checks that EventBus, obtained as a shared instance for the application, delivers a posted event
 * only to receivers registered for that event's class, and only once the main looper runs.
 * Recorder keeps each event together with the thread it arrived on. This lets the test see that a
 * post from a worker thread is handed over to the main thread.
 */
package app.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.assaabloy.mobilekeys.api.EventReceiver;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EventBusTest {

    private static final class Recorder implements EventReceiver {
        final List<Object> events = new ArrayList<>();
        final List<Thread> threads = new ArrayList<>();

        @Override
        public void onEvent(Object event) {
            events.add(event);
            threads.add(Thread.currentThread());
        }
    }

    @Test
    public void anEventPostedFromAWorkerReachesTheReceiversOfItsClassOnTheMainThread() throws Exception {
        final EventBus bus = EventBus.getInstance(RuntimeEnvironment.getApplication());
        Recorder strings = new Recorder();
        Recorder numbers = new Recorder();
        Recorder gone = new Recorder();
        bus.register(strings, String.class);
        bus.register(numbers, Integer.class);
        bus.register(gone, String.class);
        // Registering and then unregistering leaves this receiver out of every later delivery.
        bus.unregister(gone, String.class);

        Thread worker = new Thread(() -> bus.post("opened"));
        worker.start();
        // The worker has finished posting, yet nothing is delivered until the main looper is
        // idled.
        worker.join();
        assertTrue(strings.events.isEmpty());

        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("opened"), strings.events);
        assertSame(Looper.getMainLooper().getThread(), strings.threads.get(0));
        assertTrue(numbers.events.isEmpty());
        assertTrue(gone.events.isEmpty());

        // a receiver unregistered before delivery gets nothing
        bus.post("closed");
        bus.unregister(strings, String.class);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, strings.events.size());
    }
}

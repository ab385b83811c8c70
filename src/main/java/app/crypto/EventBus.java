/*
 * Keeps one lazily created instance per process, built from the application context so that no
 * activity or service is held. The map links each event class to an insertion-ordered set of
 * receivers. Registration and lookup synchronize on the instance. post hands delivery to the main
 * looper, where the receivers are copied under the lock and then called outside it.
 */
package app.crypto;

import android.content.Context;
import android.os.Handler;

import com.assaabloy.mobilekeys.api.EventReceiver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The process-wide event hub: each posted event goes, on the main thread, to the receivers registered for its class.
 */
public final class EventBus {
    private static EventBus instance;

    private final Handler mainHandler;
    private final Map<Class<?>, Set<EventReceiver>> receivers = new HashMap<>();

    private EventBus(Context context) {
        mainHandler = new Handler(context.getMainLooper());
    }

    public static synchronized EventBus getInstance(Context context) {
        if (instance == null) {
            instance = new EventBus(context.getApplicationContext());
        }
        return instance;
    }

    public synchronized void register(EventReceiver receiver, Class<?> eventType) {
        Set<EventReceiver> registered = receivers.get(eventType);
        if (registered == null) {
            // LinkedHashSet keeps receivers in registration order and ignores a second
            // registration of the same receiver for one class.
            registered = new LinkedHashSet<>();
            receivers.put(eventType, registered);
        }
        registered.add(receiver);
    }

    public synchronized void unregister(EventReceiver receiver, Class<?> eventType) {
        Set<EventReceiver> registered = receivers.get(eventType);
        if (registered != null) {
            // An emptied set stays in the map, and post then delivers to no one.
            registered.remove(receiver);
        }
    }

    /**
     * Delivers the event later on the main thread to the receivers registered for its class at that time.
     */
    public void post(final Object event) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                List<EventReceiver> targets;
                synchronized (EventBus.this) {
                    // Lookup is by the exact runtime class, so receivers registered for a
                    // superclass or interface of the event do not get it.
                    Set<EventReceiver> registered = receivers.get(event.getClass());
                    if (registered == null) {
                        return;
                    }
                    // The copy lets a receiver register or unregister during onEvent without
                    // disturbing the iteration, and it keeps the lock free while receivers run.
                    targets = new ArrayList<>(registered);
                }
                for (EventReceiver receiver : targets) {
                    receiver.onEvent(event);
                }
            }
        });
    }
}

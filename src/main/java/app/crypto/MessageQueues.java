/*
 * Runs one cancellable timer per Envelope kind, each posted to the executor with the timeout that
 * init stored for that kind. The pending map holds at most one timer per kind. A timer that fires
 * removes itself from the map and tells the listener how long it actually waited. init must come
 * before any start, because start needs the executor, the listener and the timeouts.
 */
package app.crypto;

import java.util.EnumMap;
import java.util.Map;

/**
 * The timers of a BLE APDU session (connection, disconnection, APDU and APDU fragment), run on the session's executor.
 */
public class MessageQueues {

    public interface Listener<T> {
        void onEnvelope(T envelope, long elapsedMillis);
    }

    private final Map<Envelope, Runnable> pending = new EnumMap<>(Envelope.class);
    private final Map<Envelope, Integer> timeouts = new EnumMap<>(Envelope.class);
    private TaskExecutor executor;
    private Listener<Envelope> listener;

    public void init(TaskExecutor executor, Listener<Envelope> listener, int connectionTimeout,
                     int disconnectionTimeout, int apduTimeout, int apduFragmentTimeout) {
        // This cancels on the old executor before it is replaced, so timers from an earlier init
        // cannot reach the new listener. On the first call the map is empty, so the still-null
        // executor is not touched.
        cancelAll();
        this.executor = executor;
        this.listener = listener;
        timeouts.put(Envelope.CONNECTION, connectionTimeout);
        timeouts.put(Envelope.DISCONNECTION, disconnectionTimeout);
        timeouts.put(Envelope.APDU, apduTimeout);
        timeouts.put(Envelope.APDU_FRAGMENT, apduFragmentTimeout);
    }

    private void start(final Envelope envelope) {
        // Restarting a kind drops its earlier timer, so the timeout counts from the latest start.
        cancel(envelope);
        final long started = System.currentTimeMillis();
        Runnable timer = new Runnable() {
            @Override
            public void run() {
                // The timer is removed before the listener runs so that a timer the listener
                // starts for the same kind stays in the map.
                pending.remove(envelope);
                listener.onEnvelope(envelope, System.currentTimeMillis() - started);
            }
        };
        pending.put(envelope, timer);
        // With an apduTimeout of 3000, startApduTimeout makes the listener get APDU after about
        // 3000 ms, or later if the executor's thread is busy.
        executor.postDelayed(timer, timeouts.get(envelope));
    }

    private void cancel(Envelope envelope) {
        Runnable timer = pending.remove(envelope);
        if (timer != null) {
            executor.removeCallbacks(timer);
        }
    }

    public void startConnectionTimeout() {start(Envelope.CONNECTION);}
    public void cancelConnectionTimeout() {cancel(Envelope.CONNECTION);}
    public void startDisconnectionTimeout() {start(Envelope.DISCONNECTION);}
    public void cancelDisconnectionTimeout() {cancel(Envelope.DISCONNECTION);}
    public void startApduTimeout() {start(Envelope.APDU);}
    public void cancelApduTimeout() {cancel(Envelope.APDU);}
    public void startFragmentTimeout() {start(Envelope.APDU_FRAGMENT);}
    public void cancelFragmentTimeout() {cancel(Envelope.APDU_FRAGMENT);}

    public void cancelAll() {
        for (Envelope envelope : Envelope.values()) {
            cancel(envelope);
        }
    }
}

package com.mixpanel.android.mpmetrics;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Mixpanel analytics library (com.mixpanel.android:mixpanel-android, which no registry here serves),
 * with the members the SDK calls: one instance per project token, super properties, timed events; each tracked event
 * is written with its properties to the Android log (tag "MixpanelAPI") instead of being sent to Mixpanel.
 */
public class MixpanelAPI {
    private static final Map<String, MixpanelAPI> INSTANCES = new HashMap<>();

    private final Map<String, Object> superProperties = new LinkedHashMap<>();
    private final Map<String, Long> eventStarts = new HashMap<>();

    private MixpanelAPI() {
    }

    public static synchronized MixpanelAPI getInstance(Context context, String token) {
        return INSTANCES.computeIfAbsent(token, t -> new MixpanelAPI());
    }

    /**
     * Kept in memory only, unlike Mixpanel, which persists super properties across app launches.
     */
    public synchronized void registerSuperPropertiesMap(Map<String, Object> properties) {
        superProperties.putAll(properties);
    }

    public synchronized void unregisterSuperProperty(String name) {
        superProperties.remove(name);
    }

    public synchronized void timeEvent(String eventName) {
        eventStarts.put(eventName, SystemClock.elapsedRealtime());
    }

    public synchronized void trackMap(String eventName, Map<String, Object> properties) {
        Map<String, Object> event = new LinkedHashMap<>(superProperties);
        event.putAll(properties);
        Long start = eventStarts.remove(eventName);
        if (start != null) {
            event.put("$duration", (SystemClock.elapsedRealtime() - start) / 1000.0);
        }
        Log.i("MixpanelAPI", eventName + " " + event);
    }
}

/*
 * Keeps a single Tracker, creating it on first use through getInstance when initialize has not run
 * yet. Each initialize call replaces the current instance, and the context argument is not stored.
 */
package com.ixvobex.smartphone_key.analytics;

import android.content.Context;

import java.util.Date;

final public class Tracker {
    private static Tracker instance;

    private Tracker() {

    }

    public static Tracker getInstance() {
        if (instance == null) {
            initialize(null);
        }
        return instance;
    }

    public static void initialize(Context context) {
        instance = new Tracker();
    }

    public void logEvent(int eventType, Date date, boolean success, String lockName,
                         int dataReceived, int skippedCommands, int authenticationDuration) {

    }
}

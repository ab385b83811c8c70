/*
 * Keeps one device's signal history. Each addSample records the raw RSSI and timestamp, runs the
 * raw value through a SignalFilter and adds the sensitivity offset to form the smoothed RSSI, and
 * appends the timestamp to a queue bounded at MAX_SAMPLES.
 */
package app.crypto;

import com.assaabloy.mobilekeys.api.ble.RssiSensitivity;
import com.assaabloy.mobilekeys.api.ble.filter.AmnesiacArmaSignalFilter;
import com.assaabloy.mobilekeys.api.ble.filter.SignalFilter;

import java.util.ArrayDeque;
import java.util.Collection;
import java.util.Queue;

public final class RssiTracker {
    public static final int MAX_SAMPLES = 50;
    private static final int INITIAL_RSSI = -127;
    private final SignalFilter signalFilter;
    private final Queue<Long> timestamps = new ArrayDeque<>(MAX_SAMPLES);
    private int smoothedRssi;
    private long lastTimestamp;
    private int lastRssi;

    public RssiTracker() {
        this(new AmnesiacArmaSignalFilter(0.6d, 2000L));
    }

    public RssiTracker(SignalFilter filter) {
        this.signalFilter = filter;
        // The smoothed value reads -127 until the first sample arrives.
        smoothedRssi = INITIAL_RSSI;
    }

    public final long getLastTimestamp() {
        return this.lastTimestamp;
    }

    public final int getLastRssi() {
        return this.lastRssi;
    }

    public final void addSample(int rssi, long timestamp, RssiSensitivity rssiSensitivity) {
        this.lastTimestamp = timestamp;
        // The cast applies to the filter output only, then the offset is added: a filter result of
        // -70.4 with sensitivity 5 gives -70 + 5 = -65.
        this.smoothedRssi = (int) this.signalFilter.filter(rssi) + rssiSensitivity.value();
        this.lastRssi = rssi;
        this.timestamps.add(timestamp);
        // At most 50 timestamps are kept; the 51st add removes the oldest.
        if (this.timestamps.size() > MAX_SAMPLES) {
            this.timestamps.remove();
        }
    }

    public final Collection<Long> getTimestamps() {
        // Returns the tracker's own queue, so its contents change as later samples are added.
        return this.timestamps;
    }

    public final int getSmoothedRssi() {
        return this.smoothedRssi;
    }
}

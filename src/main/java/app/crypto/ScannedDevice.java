/*
 * Represents a BLE device found while scanning, paired with a credential entry and an RSSI tracker
 * that smooths signal samples. Each new packet replaces the entry and name and feeds a sample, and
 * the smoothed value is compared against a reference level to classify the device as moving
 * towards, away or static. Equality and hashing use only the address, so a device stays the same
 * set or map key as its name and entry change.
 */
package app.crypto;

import com.assaabloy.mobilekeys.api.ble.Device;
import com.assaabloy.mobilekeys.api.ble.Movement;
import com.assaabloy.mobilekeys.api.ble.RssiSensitivity;
import com.assaabloy.mobilekeys.api.ble.filter.AmnesiacArmaSignalFilter;
import com.assaabloy.mobilekeys.api.ble.filter.SignalFilter;

public class ScannedDevice extends Device {
    private static final int MOVEMENT_THRESHOLD = 15;

    private final RssiTracker signalTracker;
    private boolean signalReady = false;
    private Movement movement = Movement.STATIC;
    /**
     * The starting value makes the first smoothed sample always read as TOWARDS. For example, -60
     * minus Integer.MIN_VALUE gives 2147483588 without overflow, which exceeds the threshold.
     */
    private int lastRssi = Integer.MIN_VALUE;
    public CredentialEntry descriptor;

    public ScannedDevice(String address, String name, CredentialEntry descriptor) {
        this(address, name, descriptor, new AmnesiacArmaSignalFilter(0.6, 2000L));
    }

    public ScannedDevice(String address, String name, CredentialEntry descriptor,
                         SignalFilter filter) {
        super(address, name);
        this.descriptor = descriptor;
        this.signalTracker = new RssiTracker(filter);
    }

    /**
     * The reference level moves only when the threshold is crossed, so slow drift adds up. For
     * example, from a reference of -70, a reading of -60 (delta 10) is STATIC and keeps -70, and a
     * later -54 (delta 16) is TOWARDS and becomes the new reference.
     */
    private void updateMovement(int rssi) {
        int delta = rssi - lastRssi;
        if (delta > MOVEMENT_THRESHOLD) {
            movement = Movement.TOWARDS;
            lastRssi = rssi;
        } else if (delta < -MOVEMENT_THRESHOLD) {
            movement = Movement.AWAY;
            lastRssi = rssi;
        } else {
            movement = Movement.STATIC;
        }
    }

    public CredentialEntry getDescriptor() {
        return descriptor;
    }

    public void markReady() {
        signalReady = true;
    }

    public RssiTracker getSignalTracker() {
        return signalTracker;
    }

    public void addSample(int rssi, long timestamp, RssiSensitivity sensitivity) {
        // Zero or positive readings are dropped and do not reach the tracker or change the
        // movement.
        if (rssi < 0) {
            signalTracker.addSample(rssi, timestamp, sensitivity);
            updateMovement(signalTracker.getSmoothedRssi());
        }
    }

    public boolean isReady() {
        return signalReady;
    }

    public void updateFrom(PooledPacket packet, CredentialEntry descriptor, RssiSensitivity sensitivity) {
        int rssi = packet.getRssi();
        long timestamp = packet.getTimestamp();
        this.descriptor = descriptor;
        // The device name follows the newest entry on every packet.
        this.setName(descriptor.getName());
        addSample(rssi, timestamp, sensitivity);
    }

    public Movement getMovement() {
        return movement;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ScannedDevice)) return false;
        ScannedDevice other = (ScannedDevice) o;
        // Compares only addresses, which matches hashCode below.
        return super.address().equals(other.address());
    }

    @Override
    public int hashCode() {
        return address().hashCode();
    }
}

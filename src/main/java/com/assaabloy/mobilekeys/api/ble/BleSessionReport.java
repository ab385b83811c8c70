package com.assaabloy.mobilekeys.api.ble;

import app.crypto.OpeningResponse;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The history of one BLE session with a reader, kept for reporting: one line per step, with the
 * milliseconds since the session began.
 */
public class BleSessionReport {
    /**
     * Taken when the object is created, so the opening line logged in the constructor has an
     * offset of about 0.
     */
    private final long startTime = System.currentTimeMillis();
    private final List<String> events = new ArrayList<>();
    private OpeningStatus openingStatus;

    public BleSessionReport(OpeningTriggerAction action) {
        logEvent("open " + action.getReaderAddress() + " " + action.openingType());
    }

    public void onConnect(int status) {
        logEvent("connect " + status);
    }

    public void fragmentReceived(byte[] fragment) {
        logEvent("received " + fragment.length);
    }

    public void sendingFragment(byte[] fragment) {
        logEvent("sending " + fragment.length);
    }

    /**
     * Synchronized with getEvents, so that a copy is never taken while an event is being added.
     */
    public synchronized void logEvent(String event) {
        // For example, a connect with status 0 that comes 250 ms after the start is stored as "250
        // connect 0".
        events.add((System.currentTimeMillis() - startTime) + " " + event);
    }

    public void onDisconnect(SessionState state) {
        logEvent("disconnect " + state);
    }

    public void onEotReceived(OpeningResponse response) {
        // The reader's own status takes priority: a later onClose(status) does not replace it.
        openingStatus = response.getStatus();
        logEvent("eot " + openingStatus);
    }

    public void onClose() {
        logEvent("close");
    }

    /**
     * Closes the session with the given status, unless the reader already gave one.
     */
    public void onClose(OpeningStatus status) {
        if (openingStatus == null) {
            openingStatus = status;
        }
        logEvent("close " + status);
    }

    public OpeningStatus getOpeningStatus() {
        return openingStatus;
    }

    public synchronized List<String> getEvents() {
        // Returns a snapshot; events logged later do not show up in it.
        return Collections.unmodifiableList(new ArrayList<>(events));
    }
}

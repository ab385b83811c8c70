package com.assaabloy.mobilekeys.api.ble;

import android.content.Context;

import app.crypto.OpeningRouter;
import app.crypto.TriggerOutcome;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The root opening trigger: decides, for each reader the scanner sees, whether it is opened now
 * and how. A reader is opened in the first of the enabled opening types that it advertises and
 * whose signal level (from the reader's own advertised levels) it reaches; after a session with
 * it ends, it is left alone for the back-off time.
 */
public class OpeningTriggerMediator extends OpeningTrigger {

    /**
     * What to do with one seen reader.
     */
    public static class Decision {
        private final TriggerOutcome outcome;
        private final OpeningTriggerAction action;

        Decision(TriggerOutcome outcome, OpeningTriggerAction action) {
            this.outcome = outcome;
            this.action = action;
        }

        public TriggerOutcome getOutcome() {
            return outcome;
        }

        public OpeningTriggerAction getAction() {
            return action;
        }
    }

    /**
     * Shared by every idle outcome, since it holds no reader.
     */
    private static final Decision NO_ACTION = new Decision(TriggerOutcome.NO_ACTION, null);

    private final Set<OpeningType> openingTypes;
    private final long backOffMillis;
    /**
     * Maps a reader address to the wall-clock time its last session ended. Cleared on stop and
     * when no reader is in range.
     */
    private final Map<String, Long> finishedAt = new HashMap<>();
    private BleScanner scanner;
    private boolean started;

    public OpeningTriggerMediator(ConnectionMode connectionMode, NetworkCondition networkCondition,
                                  boolean failedNetworkShouldFallbackToBle, Set<OpeningType> openingTypes,
                                  long backOffMillis) {
        super(connectionMode, networkCondition, failedNetworkShouldFallbackToBle);
        this.openingTypes = openingTypes;
        this.backOffMillis = backOffMillis;
    }

    /**
     * Until a scanner is set, listReaders returns an empty list and openReader does nothing.
     */
    public synchronized void create(BleScanner scanner) {
        this.scanner = scanner;
    }

    public synchronized List<Reader> listReaders() {
        return scanner == null ? Collections.<Reader>emptyList() : scanner.listReaders();
    }

    public synchronized void openReader(Reader reader, OpeningType openingType) {
        if (scanner != null) {
            scanner.open(reader, openingType);
        }
    }

    public synchronized void start() {
        started = true;
    }

    public synchronized void stop() {
        // Dropping the end times means every reader is judged afresh after a restart.
        started = false;
        finishedAt.clear();
    }

    /**
     * Readers came into range: they are judged one by one as they are seen.
     */
    public void readersInRange() {
    }

    /**
     * The last reader left: each reader seen again is judged afresh.
     */
    public synchronized void noReadersInRange() {
        finishedAt.clear();
    }

    /**
     * Going idle counts as having no reader in range, so all back-off times are forgotten.
     */
    public void handleIdle() {
        noReadersInRange();
    }

    public synchronized void sessionFinished(String readerAddress, OpeningStatus status, OpeningType openingType) {
        if (readerAddress != null) {
            // A session without a reader address starts no back-off.
            finishedAt.put(readerAddress, System.currentTimeMillis());
        }
    }

    /**
     * Never returns null. NO_ACTION comes back when not started, for a null reader, during
     * back-off, or when no enabled type triggers.
     */
    public synchronized Decision onScanReceivedInternal(Context context, Reader reader) {
        if (!started || reader == null || isBackingOff(reader.address())) {
            return NO_ACTION;
        }
        OpeningType openingType = triggeredType(reader);
        if (openingType == null) {
            return NO_ACTION;
        }
        OpeningTriggerAction action = OpeningTriggerAction.openReader(reader, openingType);
        // A one-element array lets the lambda set the outcome; it stays NO_ACTION if the router
        // never calls it.
        TriggerOutcome[] network = {TriggerOutcome.NO_ACTION};
        // When routeOpening returns true the outcome is OPEN_BLE, whatever the callback set.
        // Otherwise allowFallback picks OPEN_NETWORK over OPEN_NETWORK_AND_CLOSE.
        boolean overBle = OpeningRouter.routeOpening(context, this, openingType, reader,
                (seen, type, allowFallback) -> network[0] =
                        allowFallback ? TriggerOutcome.OPEN_NETWORK : TriggerOutcome.OPEN_NETWORK_AND_CLOSE,
                null);
        return new Decision(overBle ? TriggerOutcome.OPEN_BLE : network[0], action);
    }

    private boolean isBackingOff(String address) {
        Long finished = finishedAt.get(address);
        // Example: with backOffMillis 3000 and a session that ended at 10000, a scan at 12000 is
        // still backing off, and one at 13000 is not.
        return finished != null && System.currentTimeMillis() - finished < backOffMillis;
    }

    private OpeningType triggeredType(Reader reader) {
        RssiConfiguration levels = reader.credentialEntry.getRssiConfiguration();
        // Declaration order sets precedence: PROXIMITY, then PROXIMITY_ENHANCED, then SEAMLESS,
        // and the first type that matches wins.
        for (OpeningType type : OpeningType.values()) {
            // A stronger signal is higher. With near at -60, an rssi of -55 passes PROXIMITY and
            // -65 does not.
            if (openingTypes.contains(type) && reader.credentialEntry.getCredentials().supportsOpeningType(type)
                    && reader.rssi() >= threshold(type, levels)) {
                return type;
            }
        }
        return null;
    }

    /**
     * Motion openings come from a gesture, not from the signal, so no level triggers them.
     */
    private static int threshold(OpeningType type, RssiConfiguration levels) {
        switch (type) {
            case PROXIMITY:
                return levels.near();
            case PROXIMITY_ENHANCED:
                return levels.immediate();
            case SEAMLESS:
                return levels.far();
            default:
                return Integer.MAX_VALUE;
        }
    }
}

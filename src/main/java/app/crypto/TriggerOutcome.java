package app.crypto;

/**
 * What a seen reader makes the central side do.
 */
public enum TriggerOutcome {
    NO_ACTION,
    OPEN_BLE,
    OPEN_NETWORK,
    OPEN_NETWORK_AND_CLOSE
}

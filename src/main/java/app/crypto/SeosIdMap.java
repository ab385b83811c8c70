package app.crypto;

/**
 * The time of each Seos endpoint's last server sync, by its Seos id.
 */
public interface SeosIdMap {
    long getLongValue(String seosId);

    /**
     * Records time as the id's last sync; getLongValue reads it back.
     */
    void putValue(String seosId, long time);
}

/*
 * Accessors for stored settings, including flags, string fields, counters and timestamps, along
 * with mutators. It extends SeosIdMap.
 */
package app.crypto;

public interface StoredSettings extends SeosIdMap {

    boolean isValid();

    boolean isReady();

    boolean isLocked();

    String getPayload();

    String getIssuer();

    String getCertificate();

    String getKeyId();

    String getToken();

    String getVersion();

    String getName();

    long getCounter();

    long getTimestamp();

    String getAlias();

    /**
     * Long values are read by string key here and written by putValue.
     */
    long getLongValue(String key);

    String getSerial();

    String getDescription();

    String getAddress();

    boolean isActive();

    void setEnabled(boolean enabled);

    void putValue(String key, long value);

    void clearToken();

    void removeEntry(String key);

    void setTimestamp(long timestamp);

    void setLabel(String label);

    boolean isExpired();

    boolean hasPending();

    String getBuildLabel();
}

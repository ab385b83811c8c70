/*
 * Holds final references to a UUID, a name, a boxed slot that may be null, and an AdvertisingData.
 * The profile version, payload and RSSI configuration are not stored here; their getters read them
 * from that AdvertisingData on each call.
 */
package app.crypto;

import com.assaabloy.mobilekeys.api.ble.RssiConfiguration;
import com.assaabloy.mobilekeys.api.ble.profile.CommunicationProfileVersion;

import java.util.UUID;

public class CredentialEntry {
    private final UUID uuid;
    private final AdvertisingData credentials;
    private final String name;
    private final Integer slot;

    public CredentialEntry(UUID uuid, AdvertisingData credentials, String name, Integer slot) {
        this.uuid = uuid;
        this.credentials = credentials;
        this.name = name;
        this.slot = slot;
    }

    /**
     * The constructor does not check credentials, so a null one makes this getter, getData and
     * getRssiConfiguration throw NullPointerException.
     */
    public CommunicationProfileVersion getProfileVersion() {
        return credentials.getCommunicationProfileVersion();
    }

    public AdvertisingData getCredentials() {
        return credentials;
    }

    public String getName() {
        return name;
    }

    public UUID getUuid() {
        return uuid;
    }

    public byte[] getData() {
        return credentials.getPayload();
    }

    public Integer getSlot() {
        return slot;
    }

    public RssiConfiguration getRssiConfiguration() {
        return credentials.getRssiConfiguration();
    }
}

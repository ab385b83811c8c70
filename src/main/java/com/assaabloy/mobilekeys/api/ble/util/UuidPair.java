package com.assaabloy.mobilekeys.api.ble.util;

import java.util.UUID;

/**
 * The GATT service of a lock and the characteristic within it that carries the data.
 */
public class UuidPair {
    private final UUID serviceUuid;
    private final UUID characteristicUuid;

    /**
     * UUID is immutable and both fields are final, so a pair never changes after it is built.
     */
    public UuidPair(UUID serviceUuid, UUID characteristicUuid) {
        this.serviceUuid = serviceUuid;
        this.characteristicUuid = characteristicUuid;
    }

    public UUID getServiceUuid() {
        return serviceUuid;
    }

    public UUID getCharacteristicUuid() {
        return characteristicUuid;
    }
}

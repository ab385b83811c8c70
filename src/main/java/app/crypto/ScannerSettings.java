package app.crypto;

import java.util.List;

/**
 * The GATT services the peripheral role serves: one per lock service code, their UUIDs built from the bases.
 */
public interface ScannerSettings {
    List<Integer> getServiceIds();

    /**
     * A service's UUID is this base with the service code as its last 6 digits.
     */
    String getUuidBase();

    String getCharacteristicBase();

    String getDescriptorUuid();
}

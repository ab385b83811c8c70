package com.assaabloy.mobilekeys.api;

import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.RssiSensitivity;

import java.util.Set;

/**
 * Which ways of opening this device model is known to support.
 */
public interface DeviceEligibility {
    boolean bleVerified();

    boolean nfcVerified();

    /**
     * The RSSI sensitivity to configure scanning with on this device model.
     */
    RssiSensitivity recommendedRssiSensitivity();

    boolean supportsSeamless();

    boolean supportsTap();

    boolean supportsTwistAndGo();

    Set<OpeningType> verifiedBleOpeningTypes();
}

package com.assaabloy.mobilekeys.api.internal.statistics;

import com.assaabloy.mobilekeys.api.ble.OpeningType;
import com.assaabloy.mobilekeys.api.ble.RssiSensitivity;
import com.google.gson.Gson;

import java.util.Collections;
import java.util.Map;

/**
 * What the eligibility server knows of this device model: which ways of opening were verified on
 * it (by opening type name, and {@link #NFC} for card emulation) and its signal compensation.
 */
public class ThunderhoofStatistics {
    public static final String NFC = "NFC";

    private final Map<String, Boolean> verified;
    private final String rssiCompensation;

    public ThunderhoofStatistics(Map<String, Boolean> verified, String rssiCompensation) {
        this.verified = verified;
        this.rssiCompensation = rssiCompensation;
    }

    /**
     * Gson fills the fields straight from the JSON, so a missing map or compensation leaves them
     * null.
     */
    public static ThunderhoofStatistics fromJson(String json) {
        return new Gson().fromJson(json, ThunderhoofStatistics.class);
    }

    private Map<String, Boolean> verified() {
        // This stands in for a null map so lookups never throw.
        return verified == null ? Collections.emptyMap() : verified;
    }

    public boolean supportsNfc() {
        // A missing entry or a null value counts as not verified.
        return Boolean.TRUE.equals(verified().get(NFC));
    }

    public boolean supportsOpeningType(OpeningType openingType) {
        return Boolean.TRUE.equals(verified().get(openingType.name()));
    }

    public RssiSensitivity rssiCompensation() {
        for (RssiSensitivity sensitivity : RssiSensitivity.values()) {
            // The match is exact on the enum name; unknown, null or differently cased text falls
            // back to NORMAL.
            if (sensitivity.name().equals(rssiCompensation)) {
                return sensitivity;
            }
        }
        return RssiSensitivity.NORMAL;
    }
}

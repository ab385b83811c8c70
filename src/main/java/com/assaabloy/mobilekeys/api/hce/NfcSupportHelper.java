/*
 * Static checks on the device's NFC capabilities that read only the package manager and the
 * default adapter.
 */
package com.assaabloy.mobilekeys.api.hce;

import android.content.Context;
import android.content.pm.PackageManager;
import android.nfc.NfcAdapter;

/**
 * Tells whether the device has NFC and whether card emulation can be used now.
 */
public final class NfcSupportHelper {
    private NfcSupportHelper() {
    }

    public static boolean supportsNfc(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC);
    }

    public static boolean isNfcHceEnabled(Context context) {
        // Without the host card emulation feature the result is false, and the adapter is never
        // looked up.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_NFC_HOST_CARD_EMULATION)) {
            return false;
        }
        // getDefaultAdapter returns null on devices without NFC, hence the null check before
        // isEnabled.
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(context);
        return adapter != null && adapter.isEnabled();
    }
}

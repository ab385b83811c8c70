package com.assaabloy.mobilekeys.api.network;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;

import com.assaabloy.mobilekeys.api.MobileKeysApi;

/**
 * Started by an NFC tag that carries the address of a network reader: opens that reader, when
 * openings through tags are enabled, and closes at once.
 */
public class NfcTagNetworkReaderActivity extends Activity {
    /**
     * It is static so the switch holds across activity instances, and volatile so a change made on
     * another thread is seen by the next onCreate.
     */
    private static volatile boolean enabled;

    public static void setEnabled(boolean enabled) {
        NfcTagNetworkReaderActivity.enabled = enabled;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri reader = getIntent().getData();
        MobileKeysApi api = MobileKeysApi.getInstance();
        // A disabled switch, a tag without data or an uninitialised SDK leaves the tag unused.
        if (enabled && reader != null && api.isInitialized()) {
            api.getReaderConnectionController().openNetworkReader(reader.toString());
        }
        // The activity finishes in every case, so it never stays in front.
        finish();
    }
}

package com.alrivo.smartLockModule.haefele;

import android.app.Activity;

import com.alrivo.smartLockModule.mstblelib.MSTBleUtils;
import com.ixvobex.smartphone_key.util.EirParser;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * The Bluetooth helper of the HF and SA managers: MSTBleUtils (so the RSSI levels are shared with it), plus the
 * service UUIDs of a raw advertisement for the legacy scan.
 */
public class BluetoothUtils extends MSTBleUtils {

    public BluetoothUtils(final Activity activity, int rssiBatt, int rssi12V) {
        // Both RSSI levels are passed to MSTBleUtils unchanged.
        super(activity, rssiBatt, rssi12V);
    }

    /** The service UUIDs that scanRecord lists. */
    public static List<UUID> parseUuids(byte[] scanRecord) {
        // The list is empty when scanRecord lists no service UUIDs.
        List<UUID> uuids = new ArrayList<>();
        EirParser.parse(scanRecord, uuids);
        return uuids;
    }
}

/*
 * Answers three separate questions and keeps no state. The first is whether the hardware has BLE.
 * The second is whether the Bluetooth adapter is on. The third is whether the runtime permissions
 * that BLE needs are granted.
 */
package com.assaabloy.mobilekeys.api.ble;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

/**
 * Tells whether the device has BLE, whether it is on, and whether the app may use it.
 */
public final class BleSupportHelper {
    private BleSupportHelper() {
    }

    public static boolean supportsBle(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    public static boolean isBleEnabled(Context context) {
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // A missing Bluetooth service or a missing adapter counts as disabled instead of throwing.
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        return adapter != null && adapter.isEnabled();
    }

    public static boolean hasBlePermission(Context context) {
        // From Android 12 onward, scanning and connecting each need their own runtime permission,
        // and both must be granted. Before that, BLE scanning needs fine location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            return granted(context, Manifest.permission.BLUETOOTH_SCAN) && granted(context, Manifest.permission.BLUETOOTH_CONNECT);
        }
        return granted(context, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private static boolean granted(Context context, String permission) {
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }
}

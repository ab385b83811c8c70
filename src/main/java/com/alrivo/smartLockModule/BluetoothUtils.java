package com.alrivo.smartLockModule;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class BluetoothUtils {

    private static final int REQUEST_ENABLE_BT = 2001;

    /**
     * Will check if device supports Bluetooth LE and if so - it will prompt the user to enable the hardware, if needed.
     *
     * @param currentActivity Activity, with which this utility functions will initiate.
     *
     * @return True if the user was asked to enable Bluetooth.
     */
    public static boolean askUserToEnableBluetoothIfNeeded(Activity currentActivity) {
        // Assumes the Bluetooth system service exists; a null manager here throws.
        BluetoothManager bluetoothManager = (BluetoothManager) currentActivity.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = bluetoothManager.getAdapter();
        // Is Bluetooth LE supported on this device?
        if (!isBluetoothLeSupported(currentActivity)) {
            // Bluetooth LE is not supported. Disable Bluetooth code in the app.

        } else if (adapter != null && adapter.isEnabled()) {
            // Bluetooth is enabled -> go as default

        } else {
            Intent intent;
            // Bluetooth is disabled, request that the user enable it.
            intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            // The result of the prompt comes back to the activity's onActivityResult under
            // REQUEST_ENABLE_BT; this method does not wait for it.
            currentActivity.startActivityForResult(intent, REQUEST_ENABLE_BT);

            return true;
        }

        return false;
    }

    /**
     * @param context Context, which wants to inquire.
     * @return True if Bluetooth LE is supported on host device.
     */
    public static boolean isBluetoothLeSupported(Context context) {
        return context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }
}

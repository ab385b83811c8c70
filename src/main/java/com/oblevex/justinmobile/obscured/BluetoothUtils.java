/*
 * Checks GATT characteristic property flags for write, read and notify support, and whether the
 * device's Bluetooth adapter is present and switched on.
 */
package com.oblevex.justinmobile.obscured;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothManager;
import android.content.Context;

public class BluetoothUtils
{
    public static boolean supportsWrite(BluetoothGattCharacteristic characteristic)
    {
        // Write with response and write without response both count as writable.
        return ((characteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_WRITE)) != 0);
    }

    public static boolean isReadable(BluetoothGattCharacteristic characteristic)
    {
        return ((characteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_READ)) != 0);
    }

    public static boolean isNotifiable(BluetoothGattCharacteristic characteristic)
    {
        return ((characteristic.getProperties() & (BluetoothGattCharacteristic.PROPERTY_NOTIFY)) != 0);
    }

    public static boolean isBluetoothEnabled(Context context)
    {
        BluetoothAdapter adapter = ((BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
        // A device without an adapter reports false instead of failing.
        return adapter != null && adapter.isEnabled();
    }
}

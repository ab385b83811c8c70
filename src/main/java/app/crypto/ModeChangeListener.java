package app.crypto;

import com.assaabloy.mobilekeys.api.ble.BluetoothMode;

/**
 * Hears that the scan configuration switched to another Bluetooth mode.
 */
public interface ModeChangeListener {
    /**
     * Gets both the mode before the switch and the mode after it.
     */
    void onModeChanged(BluetoothMode oldMode, BluetoothMode newMode);
}

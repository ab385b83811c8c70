/*
 * Switches the controller to Bluetooth peripheral mode only when NFC host card emulation is off
 * for its context and the central handler is available; otherwise run does nothing.
 */
package app.crypto;

import com.assaabloy.mobilekeys.api.ble.BluetoothMode;
import com.assaabloy.mobilekeys.api.hce.NfcSupportHelper;

public final class PeripheralModeTask implements Runnable {
    public final BluetoothModeController controller;

    public PeripheralModeTask(BluetoothModeController controller) {
        this.controller = controller;
    }

    @Override
    public final void run() {
        if (!NfcSupportHelper.isNfcHceEnabled(controller.getContext())) {
            if (controller.getCentralHandler().isAvailable()) {
                controller.activateMode(BluetoothMode.PERIPHERAL);
                controller.applyMode(BluetoothMode.PERIPHERAL, false);
            }
        }
    }
}

package app.crypto;

import com.assaabloy.mobilekeys.api.ble.BluetoothStateChangeReceiver;

import kotlin.jvm.functions.Function0;

/**
 * Unregisters the receivers and, unless the active session is still in use, stops the tracker and
 * scan controller and runs the pending or given callback.
 */
public final class ScannerStopTask implements Runnable {
        public final BleReaderController2 controller;
        public final Function0 onStopped;

        public ScannerStopTask(BleReaderController2 controller, Function0 onStopped) {
                this.controller = controller;
                this.onStopped = onStopped;
        }

        @Override
        public final void run() {
                NfcStateReceiver nfcReceiver = this.controller.readerManager;
                if (nfcReceiver != null) {
                        nfcReceiver.unregister();
                }

                BluetoothStateChangeReceiver bluetoothReceiver = this.controller.bluetoothReceiver;
                if (bluetoothReceiver != null) {
                        bluetoothReceiver.unRegister();
                }

                BleReaderController2.Session2 activeSession = this.controller.activeSession;
                Function0 pendingAction;
                if (activeSession != null && this.controller.findMobileKeysSession().isOwnedBy(activeSession.getDevice())) {
                        if (!this.controller.reconnectPending) {
                                this.controller.reconnectPending = true;
                                this.controller.pendingAction = this.onStopped;
                        }
                } else {
                        if (this.controller.connectionTracker != null) {
                                this.controller.connectionTracker.stopScanning();
                        }

                        ScannerBase scanController = this.controller.scanController2;
                        if (scanController != null) {
                                // GattServerManager's isScanning() closes the GATT server
                                scanController.isScanning();
                                this.controller.scanController2 = null;
                        }

                        this.controller.context2 = null;
                        pendingAction = this.controller.pendingAction;
                        if (pendingAction != null) {
                                pendingAction.invoke();
                                return;
                        }

                        pendingAction = this.onStopped;
                        if (pendingAction != null) {
                                pendingAction.invoke();
                        }
                }

        }
}

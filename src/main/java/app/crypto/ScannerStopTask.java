/*
 * Tears down the peripheral role in one pass over the controller's fields. The receivers are
 * unregistered first, whatever the session state. What happens next depends on whether the
 * controller's session lease is owned by the active session's device. If it is, teardown is
 * deferred by storing the callback; otherwise the advertiser, GATT server and context are released
 * and one callback runs.
 */
package app.crypto;

import com.assaabloy.mobilekeys.api.ble.BluetoothStateChangeReceiver;

import kotlin.jvm.functions.Function0;

/**
 * Unregisters the receivers and, unless the active session is still in use, stops the advertiser and
 * the GATT server and runs the pending or given callback.
 */
public final class ScannerStopTask implements Runnable {
        public final BlePeripheralController controller;
        public final Function0 onStopped;

        public ScannerStopTask(BlePeripheralController controller, Function0 onStopped) {
                this.controller = controller;
                this.onStopped = onStopped;
        }

        @Override
        public final void run() {
                NfcStateReceiver nfcReceiver = this.controller.nfcReceiver;
                if (nfcReceiver != null) {
                        nfcReceiver.unregister();
                }

                BluetoothStateChangeReceiver bluetoothReceiver = this.controller.bluetoothReceiver;
                if (bluetoothReceiver != null) {
                        bluetoothReceiver.unRegister();
                }

                BlePeripheralController.ActiveSession activeSession = this.controller.activeSession;
                Function0 pendingAction;
                // When the lease is held by the active session's device, nothing is closed here.
                // Only the first such call stores onStopped as pendingAction, so repeated stops
                // while reconnectPending is set keep the earlier callback.
                if (activeSession != null && this.controller.findSessionLease().isOwnedBy(activeSession.getDevice())) {
                        if (!this.controller.reconnectPending) {
                                this.controller.reconnectPending = true;
                                this.controller.pendingAction = this.onStopped;
                        }
                } else {
                        if (this.controller.advertiser != null) {
                                this.controller.advertiser.stopScanning();
                        }

                        ScannerBase gattServer = this.controller.gattServer;
                        if (gattServer != null) {
                                gattServer.closeServer();
                                // Nulling gattServer makes a later run skip closeServer.
                                this.controller.gattServer = null;
                        }

                        this.controller.context = null;
                        // A stored pendingAction takes precedence and returns early, so onStopped
                        // is not invoked in that case.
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

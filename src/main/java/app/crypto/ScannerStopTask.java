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
                NfcStateReceiver nfcReceiver = BleReaderController2.access$getNfcStateReceiver$p(this.controller);
                if (nfcReceiver != null) {
                        nfcReceiver.unregister();
                }

                BluetoothStateChangeReceiver bluetoothReceiver = BleReaderController2.access$getBluetoothReceiver$p(this.controller);
                if (bluetoothReceiver != null) {
                        bluetoothReceiver.unRegister();
                }

                BleReaderController2.ActiveSession activeSession = BleReaderController2.access$getActiveSession$p(this.controller);
                Function0 pendingAction;
                if (activeSession != null && BleReaderController2.access$getSessionFromMobileKeys(this.controller).matchesSession(activeSession.getSessionId())) {
                        if (BleReaderController2.access$isReconnectPending$p(this.controller)) {
                                BleReaderController2.access$getLogger$p(this.controller);
                        } else {
                                BleReaderController2.access$getLogger$p(this.controller);
                                BleReaderController2.access$setReconnectPending$p(this.controller, true);
                                BleReaderController2.access$setPendingAction$p(this.controller, this.onStopped);
                        }
                } else {
                        if (BleReaderController2.access$getConnectionTracker$p(this.controller) != null) {
                                BleReaderController2.access$requireConnectionTracker(this.controller).stop();
                        }

                        BleReaderController2.access$getLogger$p(this.controller);
                        ScanController scanController = BleReaderController2.access$getScanController$p(this.controller);
                        if (scanController != null) {
                                scanController.stop();
                                BleReaderController2.access$setScanController$p(this.controller, null);
                        }

                        BleReaderController2.access$setContext$p(this.controller, null);
                        pendingAction = BleReaderController2.access$getPendingAction$p(this.controller);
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

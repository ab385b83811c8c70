/*
 * Every public start overload funnels into open. open, the scan callback, connect's GATT callback
 * and stop share two fields, scanCallback and gatt, which mark the running opening. Each step
 * starts from the completion of the one before: scan result, connection, service discovery,
 * descriptor write, one chunk per write completion, then the lock's notification. Callbacks that
 * no longer match these fields give up, and all outcomes reach the caller through report.
 */
package com.oblevex.justinmobile.sdk.ble;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;

import com.oblevex.justinmobile.obscured.BluetoothUtils;
import com.oblevex.justinmobile.obscured.ByteArrays;
import com.oblevex.justinmobile.sdk.common.LockOpeningParams;
import com.oblevex.justinmobile.sdk.exceptions.JustinException;
import com.oblevex.justinmobile.sdk.model.MobileKey;
import com.oblevex.justinmobile.sdk.model.Result;

import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;

/**
 * Opens locks over BLE. An opening scans for a lock that advertises SERVICE_UUID, reports it found, connects,
 * enables the notifications of the service's notifiable characteristic and writes to its writable one the key
 * frame: the key's length in 3 bytes (big-endian) and the key's bytes, in writes of at most WRITE_SIZE bytes. The
 * lock answers with a notification: one byte, the opening result (see Result), or FAILURE and an error code, which
 * is reported as a JustinException of that code. A new opening ends the one before.
 */
public class JustinBle implements JustinBleFacade {

    /**
     * Used both as the scan filter and to find the service after discovery.
     */
    public static final UUID SERVICE_UUID = UUID.fromString("a5a10001-4f42-4c56-8a53-4a5553544942");
    /**
     * The standard Client Characteristic Configuration descriptor; writing
     * ENABLE_NOTIFICATION_VALUE to it asks the lock to send notifications.
     */
    private static final UUID NOTIFY_DESCRIPTOR_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /**
     * Marks an error answer only when a code byte follows it.
     */
    public static final byte FAILURE = (byte) 0xFF;
    /**
     * Fits the payload of a default 23-byte ATT MTU. A 50-byte key makes a 53-byte frame, which is
     * sent as 20, 20 and 13 bytes.
     */
    public static final int WRITE_SIZE = 20;

    private final Context context;
    /**
     * Every report and onPeripheralFound is posted here, so the caller's callbacks run on the main
     * thread in the order posted.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Non-null only while the running opening scans; a scan callback that is not this one ignores
     * its results.
     */
    private ScanCallback scanCallback;
    private BluetoothGatt gatt;

    public JustinBle(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Each start overload calls open with either the retriever or the key, the other null, and
     * ignores lockOpeningParams. Whether onPeripheralFound is called depends only on the
     * callback's runtime type.
     */
    @Override
    public void startLockOpening(IJustinBleMobileKeyRetriever mobileKeyRetriever,
            IJustinBleResultAndDiscoverCallback resultCallback, LockOpeningParams lockOpeningParams) {
        open(mobileKeyRetriever, null, resultCallback);
    }

    @Override
    public void startLockOpening(MobileKey mobileKey, IJustinBleResultCallback resultCallback,
            LockOpeningParams lockOpeningParams) {
        open(null, mobileKey, resultCallback);
    }

    @Override
    public void startLockOpening(MobileKey mobileKey, IJustinBleResultAndDiscoverCallback resultCallback) {
        open(null, mobileKey, resultCallback);
    }

    @Override
    public void startLockOpening(IJustinBleMobileKeyRetriever mobileKeyRetriever,
            IJustinBleResultAndDiscoverCallback resultCallback) {
        open(mobileKeyRetriever, null, resultCallback);
    }

    @Override
    public void startLockOpening(MobileKey mobileKey, IJustinBleResultCallback resultCallback) {
        open(null, mobileKey, resultCallback);
    }

    @Override
    public void startLockOpening(MobileKey mobileKey, IJustinBleResultAndDiscoverCallback resultCallback,
            LockOpeningParams lockOpeningParams) {
        open(null, mobileKey, resultCallback);
    }

    @Override
    public void startOpening(IJustinBleMobileKeyRetriever mobileKeyRetriever,
            IJustinBleResultAndDiscoverCallbacks resultCallback, LockOpeningParams lockOpeningParams) {
        open(mobileKeyRetriever, null, resultCallback);
    }

    @Override
    public void startOpening(MobileKey mobileKey, IJustinBleResultCallbacks resultCallback) {
        open(null, mobileKey, resultCallback);
    }

    @Override
    public void startOpening(MobileKey mobileKey, IJustinBleResultCallbacks resultCallback,
            LockOpeningParams lockOpeningParams) {
        open(null, mobileKey, resultCallback);
    }

    @Override
    public void startOpening(IJustinBleMobileKeyRetriever mobileKeyRetriever,
            IJustinBleResultAndDiscoverCallbacks resultCallback) {
        open(mobileKeyRetriever, null, resultCallback);
    }

    @Override
    public void startOpening(MobileKey mobileKey, IJustinBleResultAndDiscoverCallbacks resultCallback) {
        open(null, mobileKey, resultCallback);
    }

    @Override
    public void startOpening(MobileKey mobileKey, IJustinBleResultAndDiscoverCallbacks resultCallback,
            LockOpeningParams lockOpeningParams) {
        open(null, mobileKey, resultCallback);
    }

    /** Opens with mobileKey, or when it is null with the key that retriever gives for the lock found. */
    private void open(final IJustinBleMobileKeyRetriever retriever, final MobileKey mobileKey,
            final IJustinBleResultCallbacks callbacks) {
        // Ends any earlier opening first. Its later scan results and its connection's end are then
        // ignored, because they no longer match the fields.
        stop();
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // With no adapter or with Bluetooth off, the failure is posted and no scan starts.
        if (adapter == null || !adapter.isEnabled()) {
            report(callbacks, null, new JustinException(JustinException.BLUETOOTH_UNAVAILABLE));
            return;
        }
        scanCallback = new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult scanResult) {
                // Results delivered after this scan was stopped or replaced are dropped.
                if (scanCallback != this) {
                    return;
                }
                // The first matching lock stops the scan, and stop clears scanCallback, so later
                // results return above and only one connection is made.
                stop();
                if (callbacks instanceof IJustinBleResultAndDiscoverCallbacks) {
                    // Posted before any report of this opening, so on the same handler it reaches
                    // the caller first.
                    handler.post(((IJustinBleResultAndDiscoverCallbacks) callbacks)::onPeripheralFound);
                }
                try {
                    // The retriever runs on the scan callback's thread with the advertised name; a
                    // JustinException it throws is reported as the failure.
                    MobileKey key = mobileKey != null ? mobileKey
                            : retriever.getMobileKey(scanResult.getScanRecord().getDeviceName());
                    connect(scanResult.getDevice(), key.getKeyBytes(), callbacks);
                } catch (JustinException e) {
                    report(callbacks, null, e);
                }
            }

            @Override
            public void onScanFailed(int errorCode) {
                // Cleared so that a later stop does not try to stop a scan that never ran.
                scanCallback = null;
                report(callbacks, null, new JustinException(JustinException.BLUETOOTH_UNAVAILABLE));
            }
        };
        // Only advertisements carrying SERVICE_UUID are reported; the settings are the platform
        // defaults.
        ScanFilter filter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(SERVICE_UUID)).build();
        adapter.getBluetoothLeScanner().startScan(Collections.singletonList(filter),
                new ScanSettings.Builder().build(), scanCallback);
    }

    /** Connects to the lock and sends it the key frame; the lock's answer ends the opening. */
    private void connect(BluetoothDevice device, byte[] keyBytes, final IJustinBleResultCallbacks callbacks) {
        // Per the frame layout, a 50-byte key gets the length bytes 00 00 32 in front, 53 bytes in
        // all.
        final byte[] frame = ByteArrays.concat(ByteArrays.intToBytes3(keyBytes.length), keyBytes);
        // autoConnect false asks for a direct connection; the returned object becomes gatt, which
        // end compares against.
        gatt = device.connectGatt(context, false, new BluetoothGattCallback() {
            private BluetoothGattCharacteristic writable;
            private int sent;

            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                // Any other status or state, such as a later disconnect, ends the opening with
                // CONNECTION_FAILED unless it has already ended.
                if (status == BluetoothGatt.GATT_SUCCESS && newState == BluetoothProfile.STATE_CONNECTED) {
                    g.discoverServices();
                } else {
                    end(g, null, new JustinException(JustinException.CONNECTION_FAILED));
                }
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                BluetoothGattService service = g.getService(SERVICE_UUID);
                BluetoothGattCharacteristic notifiable = null;
                if (service != null) {
                    // A characteristic that supports writing is taken as writable even if it can
                    // notify. Only the others can become notifiable, and when several match, the
                    // last one wins.
                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        if (BluetoothUtils.supportsWrite(characteristic)) {
                            writable = characteristic;
                        } else if (BluetoothUtils.isNotifiable(characteristic)) {
                            notifiable = characteristic;
                        }
                    }
                }
                if (writable == null || notifiable == null) {
                    end(g, null, new JustinException(JustinException.LOCK_NOT_SUPPORTED));
                    return;
                }
                // This only turns on local delivery of notifications. The descriptor write below
                // tells the lock, and its completion starts sending the frame.
                g.setCharacteristicNotification(notifiable, true);
                BluetoothGattDescriptor descriptor = notifiable.getDescriptor(NOTIFY_DESCRIPTOR_UUID);
                descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                g.writeDescriptor(descriptor);
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                // The descriptor write's completion sends the first chunk, and each chunk's
                // completion sends the next. Only one GATT write is outstanding at a time, as
                // Android's GATT client allows one pending operation.
                writeNext(g, status);
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic,
                    int status) {
                writeNext(g, status);
            }

            private void writeNext(BluetoothGatt g, int status) {
                // A failed descriptor or chunk write ends the opening. Once sent reaches the frame
                // length, nothing more is written and the lock's notification is awaited.
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    end(g, null, new JustinException(JustinException.CONNECTION_FAILED));
                } else if (sent < frame.length) {
                    // With a 53-byte frame, sent goes from 0 to 20, from 20 to 40, then from 40 to
                    // 53 with a 13-byte chunk.
                    byte[] part = Arrays.copyOfRange(frame, sent, Math.min(sent + WRITE_SIZE, frame.length));
                    sent += part.length;
                    writable.setValue(part);
                    g.writeCharacteristic(writable);
                }
            }

            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
                byte[] answer = characteristic.getValue();
                // FF followed by a code is a failure; & 0xFF keeps the code unsigned, so FF 80
                // gives 128, not -128.
                if (answer.length > 1 && answer[0] == FAILURE) {
                    end(g, null, new JustinException(answer[1] & 0xFF));
                } else {
                    // Otherwise the first byte is the result, sign-extended: 01 gives
                    // ACCESS_GRANTED, while a lone FF gives -1.
                    end(g, new Result(answer[0]), null);
                }
            }

            /** Ends the opening on g, unless it has already ended, with result or exception. */
            private void end(BluetoothGatt g, Result result, JustinException exception) {
                // Once stop has nulled gatt, later callbacks of this connection, such as its
                // disconnect, fail this check, so each connection ends through here at most once.
                if (g == gatt) {
                    stop();
                    report(callbacks, result, exception);
                }
            }
        });
    }

    /** Ends the scan and the connection of the running opening. */
    private void stop() {
        if (scanCallback != null) {
            // The scanner can be null, as with Bluetooth off; scanCallback is cleared either way.
            BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
            if (scanner != null) {
                scanner.stopScan(scanCallback);
            }
            scanCallback = null;
        }
        if (gatt != null) {
            // gatt is nulled before disconnect and close, so any callback they trigger fails end's
            // check.
            BluetoothGatt closing = gatt;
            gatt = null;
            closing.disconnect();
            closing.close();
        }
    }

    private void report(final IJustinBleResultCallbacks callbacks, final Result result,
            final JustinException exception) {
        // Posted rather than called, so the caller's callbacks run on the main thread even when
        // reached from a Bluetooth callback thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (exception != null) {
                    callbacks.onFailure(exception);
                } else {
                    callbacks.onSuccess(result);
                }
            }
        });
    }
}

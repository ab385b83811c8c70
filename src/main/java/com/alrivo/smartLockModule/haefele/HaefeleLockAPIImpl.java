/*
 * Opens a Bluetooth LE door lock. It scans for devices advertising a fixed service UUID and picks
 * one whose Base64 device name, passed through the unwrap helpers, matches the configured lock
 * number or one of the special areas. It then connects over GATT, enables notifications, runs a
 * CRC-checked challenge-response exchange and writes the key data in blocks. Each step posts a
 * delayed Runnable on one Handler that either does the next write or acts as a timeout, and the
 * matching GATT callback cancels it. Results reach the app only as local broadcasts of the action
 * strings declared here, and openDoor is the entry point that starts the sequence.
 */
package com.alrivo.smartLockModule.haefele;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanFilter;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.util.Base64;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.alrivo.smartLockModule.Defines;
import com.alrivo.smartLockModule.encoding.HexUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HaefeleLockAPIImpl {

    private final static String TAG = HaefeleLockAPIImpl.class.getSimpleName();

    /**
     * Guards scanLeDevice so a second start request while a scan runs is ignored; cleared only
     * when the scan is stopped.
     */
    private boolean isScanning;
    private final BluetoothUtils bluetoothUtils;
    private final Context context;
    /**
     * Only one of the two scan callbacks is created, chosen by the running SDK level, and the same
     * branch is used again to stop the scan.
     */
    private ScanCallback scanCallback; // SDK >= 21 (i.e. Build.VERSION_CODES.LOLLIPOP)
    private BluetoothAdapter.LeScanCallback leScanCallback; // SDK >= 18 (i.e. Build.VERSION_CODES.JELLY_BEAN_MR2)
    /**
     * Progress marker written at each step: 0 start, 1 connected, 3 services found, 4 notification
     * descriptor written, 5 challenge accepted, 6 answer written, 7 device response seen, 8 key
     * blocks being sent, 9 door opened; timeout runnables compare against it to decide whether to
     * disconnect.
     */
    private int lvl; // feedback information to check open door progress
    private String lockName;
    /**
     * Comma-separated list of decimal area numbers; a scanned lock is also accepted when its
     * decoded special area equals any entry.
     */
    private String specialArea;
    private byte[] keyData;
    /**
     * Set once the lock's auth challenge has arrived; the 400 ms challenge timer treats false as a
     * failed notification setup.
     */
    private boolean isNotiEnabled;
    /**
     * Index of the key-data block currently being written; advanced in onCharacteristicWrite after
     * each confirmed write.
     */
    private int messagePart;
    /**
     * Static, so the protocol state is shared by every instance of this class; it is reset in the
     * constructor and in openDoor.
     */
    private static int communicationState;

    /**
     * Delays in milliseconds for the Handler: timeouts end a step that got no answer, and the
     * shorter ones space out consecutive writes to the lock.
     */
    private static final int TIMER_TIMEOUT = 10000;
    private static final int TIMER_WAIT_KEY_MESSAGE_DATA = 6000;
    private static final int TIMER_WAIT_DEVICE_CHALLENGE = 400;
    private static final int TIMER_APP_RESPONSE = 100;
    private static final int TIMER_WAIT_DEVICE_RESPONSE = 600;
    private static final int TIMER_SEND_KEYDATA = 100;
    private static final int TIMER_CONNECT_DISCOVER_SERVICES = 300;
    private static final int TIMER_TIMEOUT_DISCOVER_SERVICES = 3000;
    private static final int TIMER_WAIT_DISCONNECT = 200;
    /**
     * Holds the array last written as the app's answer; onCharacteristicWrite compares against
     * this very reference to recognise that write.
     */
    private byte[] responseData;
    /**
     * Created with the no-argument constructor, so it runs its Runnables on the looper of the
     * thread that builds this object.
     */
    private final Handler handler;
    private Runnable rDiscover_Devices;
    private Runnable rTimeout_bleConnect;
    private Runnable rWait_Device_Challenge;
    private Runnable rApp_Response;
    private Runnable rWait_Device_Response;
    private Runnable rWait_Key_Message_Data;
    private Runnable rConnect_Discover_Services;
    private Runnable rTimeout_disc_service;
    private Runnable rSend_Keydata;
    private Runnable rWait_Disconnect;

    private HaefeleBleDevice bleDevice;
    /**
     * Despite the names, bleReadCharacteristic (the RX UUID) is the one written to, and
     * bleWriteCharacteristic (the TX UUID) is the one that carries notifications.
     */
    private BluetoothGattCharacteristic bleReadCharacteristic;
    private BluetoothGattCharacteristic bleWriteCharacteristic;
    private BluetoothGatt bluetoothGatt;

    /**
     * Intent actions for LocalBroadcastManager; EXTRA_DATA carries an int only for
     * ACTION_CONNECT_TO (device number) and ACTION_OPEN_THE_DOOR_FAILED (error code).
     */
    public static final String
            ERROR_CONNECT =
            "com.alrivo.smartLockModule.hfblelib.ERROR_CONNECT";
    public static final String
            ACTION_CONNECT_TO =
            "com.alrivo.smartLockModule.hfblelib.ACTION_CONNECT_TO";
    public static final String
            ACTION_FINISH_OPEN =
            "com.alrivo.smartLockModule.hfblelib.ACTION_FINISH_OPEN";
    public static final String
            ACTION_START_OPEN =
            "com.alrivo.smartLockModule.hfblelib.ACTION_START_OPEN";
    public static final String
            ACTION_SCAN_TIMEOUT =
            "com.alrivo.smartLockModule.hfblelib.ACTION_SCAN_TIMEOUT";
    public static final String
            ACTION_SPECIAL_NAME =
            "com.alrivo.smartLockModule.hfblelib.ACTION_SPECIAL_NAME";
    public static final String
            ACTION_OPEN_THE_DOOR =
            "com.alrivo.smartLockModule.hfblelib.ACTION_OPEN_THE_DOOR";
    public static final String
            ACTION_OPEN_THE_DOOR_FAILED =
            "com.alrivo.smartLockModule.hfblelib.ACTION_OPEN_THE_DOOR_FAILED";
    public final static String
            ERROR_DISCOVER_SERVICES =
            "com.alrivo.smartLockModule.hfblelib.ERROR_DISCOVER_SERVICES";
    public static final String
            EXTRA_DATA =
            "com.alrivo.smartLockModule.hfblelib.EXTRA_DATA";
    public static final String
            ERROR_MSG_KEY_INVALID =
            "com.alrivo.smartLockModule.hfblelib.ERROR_MSG_KEY_INVALID";
    public static final String
            ERROR_KEY_RESULT =
            "com.alrivo.smartLockModule.hfblelib.ERROR_KEY_RESULT";
    public static final String
            ERROR_ENABLE_NOTIFY =
            "com.alrivo.smartLockModule.hfblelib.ERROR_ENABLE_NOTIFY";
    public final static String
            ERROR_AUTH_FAILED =
            "com.alrivo.smartLockModule.hfblelib.ERROR_AUTH_FAILED";
    public final static String
            ERROR_DEVICE_RESPONSE =
            "com.alrivo.smartLockModule.hfblelib.ERROR_DEVICE_RESPONSE";
    public final static String
            ERROR_DOOR_STATE =
            "com.alrivo.smartLockModule.hfblelib.ERROR_DOOR_STATE";
    /**
     * Protocol states for checkCharacteristicChange; within one session they only move forward,
     * START to READY to AUTH to KEY to FINISHED.
     */
    private static final int COMMUNICATION_STATE_START = 0;
    private static final int COMMUNICATION_STATE_READY = 1;
    private static final int COMMUNICATION_STATE_AUTH = 2;
    private static final int COMMUNICATION_STATE_KEY = 3;
    private static final int COMMUNICATION_STATE_FINISHED = 4;

    public HaefeleLockAPIImpl(BluetoothUtils bluetoothUtils, Context context, byte[] keyData, String lockName,
                              String specialArea) {
        this.bluetoothUtils = bluetoothUtils;
        this.context = context;
        this.keyData = keyData;
        this.lockName = lockName;
        this.specialArea = specialArea;
        HaefeleLockAPIImpl.communicationState = COMMUNICATION_STATE_START;
        // responseData starts null so that, before an answer is sent, no completed write can match
        // it in onCharacteristicWrite.
        handler = new Handler();
        responseData = null;
    }

    /**
     * Starts one unlock attempt: resets both progress markers and scans for
     * Defines.LOCK_SEARCH_TIMEOUT seconds, converted to milliseconds for the Handler.
     */
    public void openDoor() {
        Log.d(TAG, "communication_start -> openDoor()");
        broadcastUpdate(ACTION_START_OPEN);
        HaefeleLockAPIImpl.communicationState = COMMUNICATION_STATE_START;
        lvl = COMMUNICATION_STATE_START;
        scanLeDevice(Defines.LOCK_SEARCH_TIMEOUT * 1000, true);
    }

    /**
     * With enable true it arms a scan timeout and starts scanning with the API matching the SDK
     * level; with enable false it clears the flag, cancels that timeout and stops the same
     * scanner.
     */
    private void scanLeDevice(final int scanPeriod, final boolean enable) {

        if (enable) {
            if (isScanning)
                return;

            // Scan timeout: if no matching lock stopped the scan first, it reports
            // ACTION_SCAN_TIMEOUT and also cancels any pending connect timeout so the two timers
            // do not both fire.
            rDiscover_Devices = new Runnable() {
                @Override
                public void run() {
                    Log.v(TAG, "t1");
                    broadcastUpdate(ACTION_SCAN_TIMEOUT);
                    handler.removeCallbacks(rTimeout_bleConnect); // Prevent both timer to run
                    stopLeScan();
                }
            };
            handler.postDelayed(rDiscover_Devices, scanPeriod);

            isScanning = true;
            final UUID serviceUuid = UUID.fromString(Defines.HB_SERVICE_UUID);
            final BluetoothAdapter bluetoothAdapter = this.bluetoothUtils.getBluetoothAdapter();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                // On API 21 and newer the service UUID filter is applied by the scanner itself, so
                // only matching advertisements reach handleCallback.
                ScanFilter scanFilter = new ScanFilter.Builder().setServiceUuid(new ParcelUuid(serviceUuid)).build();
                List<ScanFilter> scanFilters = new ArrayList<>();
                scanFilters.add(scanFilter);
                ScanSettings scanSettings = new ScanSettings.Builder().setScanMode(ScanSettings.SCAN_MODE_BALANCED).build();
                scanCallback = new ScanCallback() {
                    @Override
                    public void onScanResult(int callbackType, ScanResult result) {
                        super.onScanResult(callbackType, result);
                        BluetoothDevice device = result.getDevice();
                        handleCallback(device, result.getRssi());
                    }
                };

                bluetoothAdapter.getBluetoothLeScanner().startScan(scanFilters, scanSettings, this.scanCallback);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                leScanCallback = new BluetoothAdapter.LeScanCallback() {
                    @Override
                    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                        // The older API has no filter, so the raw scan record is parsed here and
                        // devices without the service UUID are dropped.
                        if (containsServiceUUID(serviceUuid, scanRecord))
                            handleCallback(device, rssi);
                    }
                };

                bluetoothAdapter.startLeScan(this.leScanCallback);
            }
        } else {
            isScanning = false;
            handler.removeCallbacks(rDiscover_Devices);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                bluetoothUtils.getBluetoothAdapter().getBluetoothLeScanner().stopScan(this.scanCallback);
            else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
                bluetoothUtils.getBluetoothAdapter().stopLeScan(this.leScanCallback);
        }
    }

    /**
     * Parses the advertisement bytes into UUIDs with BluetoothUtils.parseUuids and reports whether
     * the expected service UUID is among them.
     */
    private boolean containsServiceUUID(final UUID serviceUuid, final byte[] advertisement) {
        List<UUID> uuids = BluetoothUtils.parseUuids(advertisement);
        Log.v(TAG, "found uuids: " + uuids);
        return uuids.contains(serviceUuid);
    }

    private void stopLeScan() {
        scanLeDevice(-1, false);
    }

    /**
     * Decides whether a scanned device is the target lock and, if so, stops scanning, connects and
     * arms a 10 s connect timeout.
     */
    private void handleCallback(BluetoothDevice device, final int rssi_Inp) {
        int rssi_Battery = this.bluetoothUtils.getRSSI_Batt();
        Log.d(TAG, "rssi found = " + rssi_Inp + "; rssi required = " + rssi_Battery);

        try {
            // The name must be non-empty, valid Base64 and at least 4 characters, and the signal
            // must be strictly stronger than the threshold: with a threshold of -80, -79 passes
            // and -80 is rejected.
            if (device != null && device.getName() != null && !device.getName().isEmpty() && this.isBase64(device.getName())
                    && rssi_Inp > rssi_Battery && device.getName().length() >= 4) {
                boolean lockFound = false;
                byte[] decodedName = Base64.decode(device.getName().getBytes(), Base64.DEFAULT);
                int rawDeviceNumber = HaefeleUtils.unwrapDeviceNumber(decodedName);

                // lockName is parsed as a decimal int and compared with the device number
                // unwrapped from the decoded name.
                if (Integer.parseInt(lockName) == rawDeviceNumber) {
                    lockFound = true;
                }


                if (lockFound != true) {
                    // Split keeps empty entries, so "12,,7" gives three items and the empty one is
                    // skipped by the isEmpty check.
                    String[] specialAreas = specialArea.split(",");
                    int rawSpecialArea = HaefeleUtils.unwrapSpecialArea(decodedName);
                    if (specialAreas.length > 0) {
                        for (String specialMember : specialAreas) {
                            if (!specialMember.isEmpty() && Integer.parseInt(specialMember) == rawSpecialArea) {
                                lockFound = true;
                            }
                        }
                    }
                }

                if (lockFound) {
                    stopLeScan();
                    this.bleDevice = new HaefeleBleDevice(device);
                    connectToBleDevice(this.bleDevice);
                    // Connect timeout stays armed until disconnectFromBleDevice, a disconnect
                    // event or the scan timeout removes it; when it fires it reports ERROR_CONNECT
                    // and asks the GATT link to disconnect.
                    rTimeout_bleConnect = new Runnable() {
                        @Override
                        public void run() {
                            Log.v(TAG, "t13");
                            broadcastUpdate(ERROR_CONNECT);
                            closeGatt();
                        }
                    };
                    handler.postDelayed(rTimeout_bleConnect, TIMER_TIMEOUT);
                }
            }
        } catch (UnknownError e) {

        }

    }

    /**
     * Reports the chosen device number, then connects only when no GATT link exists; an existing
     * link leaves this call with no effect beyond the broadcast.
     */
    private void connectToBleDevice(HaefeleBleDevice haefeleBleDevice) {
        broadcastUpdate(ACTION_CONNECT_TO, haefeleBleDevice.getDeviceNumber());
        if (bluetoothGatt == null) {
            Log.v(TAG, "Connect to GATT server...");
            // connectGatt is posted to the main looper, so bluetoothGatt is still null when this
            // method returns and is assigned only once that Runnable runs.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    bluetoothGatt = haefeleBleDevice.getDevice().connectGatt(HaefeleLockAPIImpl.this.context, false, gattCallback);
                }
            });
        } else {
            Log.v(TAG, "bluetoothGatt not available..");
            return;
        }
    }

    /**
     * Subscribes to notifications on the TX characteristic by writing the enable value to its
     * notification descriptor, and gives the lock 400 ms to send its challenge.
     */
    private void enableNotification() {

        try {
            isNotiEnabled = false;
            rWait_Device_Challenge = new Runnable() {
                @Override
                public void run() {
                    Log.v(TAG, "t3");
                    if (!isNotiEnabled) {
                        broadcastUpdate(ERROR_ENABLE_NOTIFY);
                        closeGatt();
                    }
                }
            };
            handler.postDelayed(rWait_Device_Challenge, TIMER_WAIT_DEVICE_CHALLENGE);

            // A missing descriptor makes getDescriptor return null, and the resulting exception is
            // caught below and reported as ERROR_CONNECT.
            this.bluetoothGatt.setCharacteristicNotification(bleWriteCharacteristic, true);
            BluetoothGattDescriptor descriptor = bleWriteCharacteristic.getDescriptor(UUID.fromString(Defines.HB_NOTIFY_UUID));
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            boolean didWrite = bluetoothGatt.writeDescriptor(descriptor);
            this.lvl = 4;
            Log.v(TAG, "Wrote Notification to bluetoothGatt == " + didWrite);

        } catch (UnknownError e) {
            e.printStackTrace();
            broadcastUpdate(ERROR_CONNECT);
        } catch (Exception e) {
            e.printStackTrace();
            broadcastUpdate(ERROR_CONNECT);
        }

    }

    /**
     * Dispatches one notification from the lock. The 0xFF disconnect request and the 0x00 0x03
     * invalid-card reply are checked in every state. Other messages are accepted only in the state
     * that expects them, and anything else is ignored.
     */
    private void checkCharacteristicChange(byte[] data) {
        if (data != null && data.length != 0) {
            int len = data.length;

            if (HaefeleUtils.byteAsInt(data[0]) == 0xff) {
                // disconnect requested
                disconnectFromBleDevice();
                Log.v(TAG, "disconnect requested");
                return;
            }

            if (len > 1 && HaefeleUtils.byteAsInt(data[0]) == 0 && HaefeleUtils.byteAsInt(data[1]) == 0x03) {
                // Invalid card data
                authFailed();
                Log.v(TAG, "invalid card data");
                return;
            }

            if (HaefeleLockAPIImpl.communicationState == COMMUNICATION_STATE_START ) {
                // A short packet starting with 0 (at most 2 bytes) while in START marks the lock
                // as ready; it is not taken as the challenge.
                if (data[0] == 0 && len <= 2) {
                    // lock signals ready
                    HaefeleLockAPIImpl.communicationState = COMMUNICATION_STATE_READY;
                    return;
                }
            }

            if (HaefeleLockAPIImpl.communicationState == COMMUNICATION_STATE_START || HaefeleLockAPIImpl.communicationState == COMMUNICATION_STATE_READY) {
                // The auth challenge is 00 01 01 and more than 12 bytes long; it is accepted in
                // START or READY, so a missing ready packet does not block authentication.
                if (len > 12
                        && data[0] == 0
                        && HaefeleUtils.byteAsInt(data[1]) == 0x01
                        && HaefeleUtils.byteAsInt(data[2]) == 0x01) {
                    HaefeleLockAPIImpl.communicationState = COMMUNICATION_STATE_AUTH;
                    // Bit 0x02 of byte 9 selects authentication version 2; otherwise the check on
                    // byte 2 selects version 1.
                    if ((HaefeleUtils.byteAsInt(data[9]) & 0x02) != 0) {
                        bleDevice.setAuthVersion(2);
                    } else if ((HaefeleUtils.byteAsInt(data[2]) & 0x01) != 0) {
                        bleDevice.setAuthVersion(1);
                    } else {
                        authFailed();
                        Log.v(TAG, "Auth failed for authVersion");
                    }

                    // Received Auth Challenge
                    handler.removeCallbacks(rWait_Device_Challenge);
                    sentAuthToLock(data);
                    isNotiEnabled = true;
                    return;
                }
            }

            if (HaefeleLockAPIImpl.communicationState == COMMUNICATION_STATE_AUTH) {
                // The device response is 00 01 02 and at least 8 bytes long; bytes 5 and 6 are
                // used later as the session token.
                if (len >= 8
                        && data[0] == 0
                        && HaefeleUtils.byteAsInt(data[1]) == 0x01
                        && HaefeleUtils.byteAsInt(data[2]) == 0x02) {
                    HaefeleLockAPIImpl.communicationState = COMMUNICATION_STATE_KEY;
                    // Received Device Response
                    handler.removeCallbacks(rWait_Device_Response);
                    deviceResponse(data);
                    return;
                }
            }

            if (HaefeleLockAPIImpl.communicationState == COMMUNICATION_STATE_KEY) {
                if (len > 1
                        && data[0] == 0
                        && HaefeleUtils.byteAsInt(data[1]) == 0x02) {
                    HaefeleLockAPIImpl.communicationState = COMMUNICATION_STATE_FINISHED;
                    // Received Message Result
                    if (len == 8) {
                        // Lock successfully opened
                        if (data[7] == 0x00) {
                            Log.d(TAG, "LOCK IS OPEN!!!");
                            handler.removeCallbacks(rWait_Key_Message_Data);
                            lvl = 9;
                            broadcastUpdate(ACTION_OPEN_THE_DOOR);
                            disconnectFromBleDevice();
                        } else {
                            // data[7] is a signed byte, so a status of 0x05 adds 5 to the base
                            // error code while 0x85 adds -123.
                            broadcastUpdate(ACTION_OPEN_THE_DOOR_FAILED, Defines.ERROR_HAEFELE_ERROR_CODE + data[7]);
                            handler.removeCallbacks(rWait_Key_Message_Data);
                            disconnectFromBleDevice();
                            return;
                        }
                    } else {
                        // length is invalid
                        broadcastUpdate(ERROR_MSG_KEY_INVALID);
                        handler.removeCallbacks(rWait_Key_Message_Data);
                        disconnectFromBleDevice();
                        return;
                    }
                }
            }
        }
    }

    /**
     * Checks the challenge's CRC16, seeded with the device number and computed over all but the
     * last two bytes, against the CRC that extractCRC reads from the packet. On a match it keeps
     * that CRC for the answer and sends the app response 100 ms later; a mismatch reports
     * ERROR_DEVICE_RESPONSE and disconnects.
     */
    private void sentAuthToLock(byte[] challenge) {
        Log.d(TAG, "challenge 1: <" + HexUtils.bytesToHex(challenge) + ">");
        handler.removeCallbacks(rWait_Device_Challenge);
        this.lvl = 5;
        isNotiEnabled = true;
        responseData = null;
        int len = challenge.length;
        bleDevice.setCrcAuth0(bleDevice.getDeviceNumber());
        int crc1 = HaefeleUtils.calculateCRC16(bleDevice.getCrcAuth0(), challenge, len - 2);

        final int crcDevice = HaefeleUtils.extractCRC(challenge);
        if (crc1 == crcDevice) {
            Log.d(TAG, "CRC2: <" + crcDevice + ">");
            bleDevice.setCrcAuth1(crc1);
            rApp_Response = new Runnable() {
                @Override
                public void run() {
                    Log.v(TAG, "t4");
                    sendAppResponse();
                }
            };
            handler.postDelayed(rApp_Response, TIMER_APP_RESPONSE);

        } else {
            broadcastUpdate(ERROR_DEVICE_RESPONSE);
            disconnectFromBleDevice();
        }

    }

    /**
     * Builds the answer from the device wrapper and stores its low-high CRC as the seed for
     * checking the lock's reply. It then writes the answer to the RX characteristic;
     * onCharacteristicWrite starts the 600 ms reply timer when that write completes.
     */
    private void sendAppResponse() {
        this.lvl = 6;
        this.responseData = this.bleDevice.createAnswer();
        bleDevice.setCrcAuth2(HaefeleUtils.createLoHiCRC(responseData, responseData.length));

        bleReadCharacteristic.setValue(responseData);
        bluetoothGatt.writeCharacteristic(bleReadCharacteristic);
    }

    /**
     * Verifies the lock's reply with a CRC16 seeded by the CRC of the app's answer. On a match it
     * copies reply bytes 5 and 6 into positions 2 and 3 of the session key array and starts
     * sending the key; otherwise it reports ERROR_DEVICE_RESPONSE and disconnects.
     */
    private void deviceResponse(byte[] data) {
        this.lvl = 7;
        Log.d(TAG, "response 2: <" + HexUtils.bytesToHex(data) + ">");
        int len = data.length;
        int crc2 = HaefeleUtils.calculateCRC16(bleDevice.getCrcAuth2(), data, len - 2);

        final int crcDevice = HaefeleUtils.extractCRC(data);
        if (crc2 == crcDevice) {
            Log.d(TAG, "CRC3: <" + crcDevice + ">");
            bleDevice.setCrcAuth3(crc2);

            // Save token
            byte[] sessionKey = bleDevice.getSessionKey();
            sessionKey[2] = data[5];
            sessionKey[3] = data[6];

            sendKeyToLock();

        } else {
            broadcastUpdate(ERROR_DEVICE_RESPONSE);
            disconnectFromBleDevice();
        }

    }

    /**
     * Has the device wrapper split keyData into blocks, then writes block 0 after 100 ms; each
     * later block is chained from onCharacteristicWrite.
     */
    private void sendKeyToLock() {
        bleDevice.buildSendKey(keyData);

        rSend_Keydata = new Runnable() {
            @Override
            public void run() {
                Log.v(TAG, "t6");
                HaefeleLockAPIImpl.this.messagePart = 0;
                sendBlock(messagePart);
            }
        };
        handler.postDelayed(rSend_Keydata, TIMER_SEND_KEYDATA);
    }

    /**
     * Arms the 600 ms wait for the lock's reply; when it fires it always reports
     * ERROR_DEVICE_RESPONSE but disconnects only if lvl is below 7, that is, if no reply was
     * processed.
     */
    private void waitForDeviceResponse() {
        rWait_Device_Response = new Runnable() {
            @Override
            public void run() {
                Log.v(TAG, "t5");
                broadcastUpdate(ERROR_DEVICE_RESPONSE);
                if (lvl < 7)
                    disconnectFromBleDevice();
            }
        };
        handler.postDelayed(rWait_Device_Response, TIMER_WAIT_DEVICE_RESPONSE);
    }

    /**
     * Writes one key block; the next block is sent only after the write callback confirms this
     * one, so at most one write is outstanding.
     */
    private void sendBlock(int messagePart) {
        this.lvl = 8;
        try {
            Log.v(TAG, "send block" + messagePart);
            bleReadCharacteristic.setValue(bleDevice.getKeydataBlk(messagePart));
            bluetoothGatt.writeCharacteristic(bleReadCharacteristic);
        } catch (UnknownError e) {
            Log.v(TAG, "send error");
            e.printStackTrace();
        }

    }

    /**
     * Cancels the result timer so it cannot fire a second error, reports ERROR_AUTH_FAILED and
     * starts the disconnect.
     */
    private void authFailed() {
        handler.removeCallbacks(rWait_Key_Message_Data);
        broadcastUpdate(ERROR_AUTH_FAILED);
        disconnectFromBleDevice();
    }

    /**
     * Clean shutdown: cancels the connect timeout, schedules closeGatt 200 ms later and meanwhile
     * writes the disable value to the notification descriptor. With no GATT link it does nothing
     * and broadcasts nothing.
     */
    private void disconnectFromBleDevice() {

        if (bluetoothGatt == null)
            return;

        try {
            handler.removeCallbacks(rTimeout_bleConnect);
            rWait_Disconnect = new Runnable() {
                @Override
                public void run() {
                    Log.v(TAG, "t13");
                    closeGatt();
                }
            };
            handler.postDelayed(rWait_Disconnect, TIMER_WAIT_DISCONNECT);

            BluetoothGattDescriptor descriptor = bleWriteCharacteristic.getDescriptor(UUID.fromString(Defines.HB_NOTIFY_UUID));
            descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            this.bluetoothGatt.writeDescriptor(descriptor);
        } catch (UnknownError e) {

        }
    }

    /**
     * Only requests a disconnect; the GATT object is closed and nulled in the STATE_DISCONNECTED
     * callback, which also sends ACTION_FINISH_OPEN. With no link it sends ACTION_FINISH_OPEN at
     * once.
     */
    private void closeGatt() {

        if (bluetoothGatt == null) {
            broadcastUpdate(ACTION_FINISH_OPEN);
            return;
        } else {
            try {
                bluetoothGatt.disconnect();
            } catch (UnknownError e) {

            }
        }
    }

    /**
     * Closes the GATT link directly instead of waiting for a disconnect event, then clears the
     * link and device and sends ACTION_FINISH_OPEN; used when service discovery times out.
     */
    private void closeGattErr() {

        if (bluetoothGatt == null) {
            broadcastUpdate(ACTION_FINISH_OPEN);
            return;
        } else {
            try {
                bluetoothGatt.close();
                bluetoothGatt = null;
                bleDevice = null;
                broadcastUpdate(ACTION_FINISH_OPEN);
            } catch (UnknownError e) {

            }
        }

    }

    private final BluetoothGattCallback gattCallback =
            new BluetoothGattCallback() {
                @Override
                public void onConnectionStateChange(BluetoothGatt gatt, int status,
                                                    int newState) {
                    // On connect it arms a 3 s service discovery timeout, stops any scan still
                    // running and starts discovery.
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        Log.v(TAG, "Connected to GATT server.");
                        rTimeout_disc_service = new Runnable() {
                            @Override
                            public void run() {
                                Log.v(TAG, "t14");
                                broadcastUpdate(ERROR_DISCOVER_SERVICES);
                                closeGattErr();
                            }
                        };
                        handler.postDelayed(rTimeout_disc_service, TIMER_TIMEOUT_DISCOVER_SERVICES);
                        lvl = 1;

                        stopLeScan();

                        // Attempts to discover services after successful connection.
                        gatt.discoverServices();

                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        Log.v(TAG, "Disconnected from GATT server.");

                        // The connect timeout is cancelled here so it cannot act on a link that is
                        // already gone.
                        handler.removeCallbacks(rTimeout_bleConnect);

                        bluetoothGatt.close();
                        bluetoothGatt = null;
                        bleDevice = null;
                        broadcastUpdate(ACTION_FINISH_OPEN);
                    }
                }

                @Override
                public void onServicesDiscovered(BluetoothGatt gatt, int status) {
                    // Characteristics are cleared first, so a failed lookup below leaves them
                    // null. The discovery timeout is already removed, so after such a return only
                    // the connect timeout can still end the session.
                    bleReadCharacteristic = null;
                    bleWriteCharacteristic = null;
                    lvl = 3;
                    handler.removeCallbacks(rTimeout_disc_service);
                    Log.v(TAG, "services discovered");
                    if (gatt == null)
                        return;

                    BluetoothGattService service = gatt.getService(UUID.fromString(Defines.HB_SERVICE_UUID));
                    if (service == null)
                        return;

                    bleReadCharacteristic = service.getCharacteristic(UUID.fromString(Defines.HB_CHAR_RX_UUID));
                    if (bleReadCharacteristic == null)
                        return;

                    bleWriteCharacteristic = service.getCharacteristic(UUID.fromString(Defines.HB_CHAR_TX_UUID));
                    if (bleWriteCharacteristic == null)
                        return;

                    // Notifications are enabled 300 ms after discovery rather than directly inside
                    // this callback.
                    rConnect_Discover_Services = new Runnable() {
                        @Override
                        public void run() {
                            Log.v(TAG, "t2");
                            enableNotification();
                        }
                    };
                    handler.postDelayed(rConnect_Discover_Services, TIMER_CONNECT_DISCOVER_SERVICES);
                }

                @Override
                public void onCharacteristicWrite(BluetoothGatt gatt,
                                                  BluetoothGattCharacteristic characteristic,
                                                  int status) {
                    try {
                        Log.v(TAG, "onCharacteristicWrite: " + characteristic.getValue().length
                                + " bytes; status=" + status);
                        // Failed writes are ignored here, so a pending timeout Runnable is what
                        // ends the session in that case.
                        if (status == BluetoothGatt.GATT_SUCCESS) {
                            // Compares by reference (==), not by content, to tell the answer write
                            // apart from key block writes.
                            if (characteristic.getValue() == responseData) {
                                Log.v(TAG, "device response: " + HexUtils.bytesToHex(characteristic.getValue()));
                                waitForDeviceResponse();
                            } else if (bleDevice.getKeydataBlkSize() > 0 && characteristic.getValue() == bleDevice.getKeydataBlk(messagePart)) {
                                Log.v(TAG, "wrote block " + messagePart);
                                messagePart++;
                                // Blocks are spaced 50 ms apart. After the last one the lock gets
                                // 6 s to send its result before ERROR_KEY_RESULT is reported; it
                                // disconnects only if lvl shows the door was not opened.
                                if (messagePart < bleDevice.getKeydataBlkSize()) {
                                    rSend_Keydata = new Runnable() {
                                        @Override
                                        public void run() {
                                            Log.v(TAG, "t" + (messagePart + 6));
                                            sendBlock(messagePart);
                                        }

                                    };
                                    handler.postDelayed(rSend_Keydata, 50);
                                } else {
                                    rWait_Key_Message_Data = new Runnable() {
                                        @Override
                                        public void run() {
                                            Log.v(TAG, "t11");
                                            broadcastUpdate(ERROR_KEY_RESULT);
                                            if (lvl < 9)
                                                disconnectFromBleDevice();
                                        }
                                    };
                                    handler.postDelayed(rWait_Key_Message_Data, TIMER_WAIT_KEY_MESSAGE_DATA);
                                }
                            }
                        }
                    } catch (UnknownError e) {
                        Log.v(TAG, "write failed");
                    }

                }

                @Override
                public void onCharacteristicChanged(BluetoothGatt gatt,
                                                    BluetoothGattCharacteristic characteristic) {
                    byte[] data = characteristic.getValue();
                    Log.v(TAG, "received data: " + HexUtils.bytesToHex(data));
                    checkCharacteristicChange(data);
                }

                @Override
                public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
                    // Only logs the notification descriptor write; the protocol moves on when the
                    // lock's first notification arrives, not on this callback.
                    if (UUID.fromString(Defines.HB_NOTIFY_UUID).equals(descriptor.getUuid())) {
                        Log.v(TAG, "Received descriptor to write : " + descriptor.getUuid());
                    }
                }
            };

    /**
     * Sends the action only within this app's process through LocalBroadcastManager.
     */
    private void broadcastUpdate(final String action) {
        final Intent intent = new Intent(action);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    private void broadcastUpdate(final String action, int value) {
        final Intent intent = new Intent(action);
        intent.putExtra(EXTRA_DATA, value);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The string must consist of whole 4-character groups with optional '=' padding in the last
     * group. "AbCd" and "AbC=" match while "AbC" and the empty string do not, because the final
     * group is required.
     */
    private boolean isBase64(String string) {
        String pattern = "^([A-Za-z0-9+/]{4})*([A-Za-z0-9+/]{4}|[A-Za-z0-9+/]{3}=|[A-Za-z0-9+/]{2}==)$";
        Pattern patternCompiled = Pattern.compile(pattern);
        Matcher matcher = patternCompiled.matcher(string);
        if (matcher.find()) {
            return true;
        }
        return false;
    }

}

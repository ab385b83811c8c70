/*
 * Runs one Bluetooth LE door-opening session against a lock. mstOpenDoor starts a legacy LE scan,
 * and the scan callback takes the first lock that passes the signal, system-code and type or room
 * rules. It then connects over GATT, finds the private service, enables indications and answers
 * the lock's challenge. Next it sends the key data blocks and waits for a key result and a door
 * state before it disconnects. Each step and each timeout is a Runnable posted on mHandler, and
 * the timeouts check connectionStage and rxMode to see whether the session moved on. Outcomes go
 * out as local broadcasts whose actions are the ACTION_ and ERROR_ strings.
 */
package com.alrivo.smartLockModule.mstblelib;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.nio.ByteBuffer;
import java.util.Arrays;

public class MSTBleInterface {

	private static final String TAG = "SMARTKEY";

	/**
	 * Selects which branch of a Runnable built by runnables() runs. Each value has one matching
	 * Runnable field, built once in the constructor.
	 */
	private static final int CALLBACK_DISCOVER_DEVICES = 0;
	private static final int CALLBACK_CONNECT_DISCOVER_SERVICES = 1;
	private static final int CALLBACK_WAIT_DEVICE_CHALLENGE = 2;
	private static final int CALLBACK_APP_RESPONSE = 3;
	private static final int CALLBACK_WAIT_DEVICE_RESPONSE = 4;
	private static final int CALLBACK_SEND_KEYDATA = 5;
	private static final int CALLBACK_SEND_KEYDATA2 = 6;
	private static final int CALLBACK_SEND_KEYDATA3 = 7;
	private static final int CALLBACK_SEND_KEYDATA4 = 8;
	private static final int CALLBACK_WAIT_KEY_MESSAGE_DATA = 9;
	private static final int CALLBACK_WAIT_DOOR_STATE = 10;
	private static final int CALLBACK_WAIT_DISCONNECT = 11;
	private static final int CALLBACK_TIMEOUT = 12;
	private static final int CALLBACK_TIMEOUT_DISCOVER_SERVICES = 13;
	private static final int CALLBACK_DELAY_DEVICENAME = 14;
	private static final int CALLBACK_TIMEOUT_DEVICENAME = 15;
	private static final int CALLBACK_OVERALL_TIMEOUT = 16;
	private static final int CALLBACK_WAIT_DOOR_STATE_EX = 17;

	/**
	 * Tells checkCharacteristicChange which incoming message kinds to act on. A value of -1 means
	 * no lock has been taken from the scan yet.
	 */
	private static final int RX_MODE_AUTH = 0;
	private static final int RX_MODE_NAME = 1;
	private static final int RX_MODE_KEY = 2;
	private static final int RX_MODE_SCAN = 4;
	private static final int RX_MODE_KEY_EX = 5;

	private final Context mContext;

	/**
	 * Broadcast actions sent through LocalBroadcastManager. Where a payload is sent, it is under
	 * EXTRA_DATA: an int device number for ACTION_CONNECT_TO and a String for
	 * ACTION_OPEN_THE_DOOR_FAILED and ACTION_SPECIAL_NAME.
	 */
	public static final String ACTION_OPEN_THE_DOOR = "com.messerschmitt.mstblelib.ACTION_OPEN_THE_DOOR";
	public static final String ACTION_OPEN_THE_DOOR_FAILED = "com.messerschmitt.mstblelib.ACTION_OPEN_THE_DOOR_FAILED";
	public static final String ACTION_CONNECT_TO = "com.messerschmitt.mstblelib.ACTION_CONNECT_TO";
	public static final String ACTION_SCAN_TIMEOUT = "com.messerschmitt.mstblelib.ACTION_SCAN_TIMEOUT";
	public static final String ACTION_START_OPEN = "com.messerschmitt.mstblelib.ACTION_START_OPEN";
	public static final String ACTION_FINISH_OPEN = "com.messerschmitt.mstblelib.ACTION_FINISH_OPEN";
	public static final String ACTION_SPECIAL_NAME = "com.messerschmitt.mstblelib.ACTION_SPECIAL_NAME";

	/**
	 * Error outcomes are broadcast as actions in their own right, without extras.
	 */
	public static final String ERROR_AUTH_FAILED = "com.messerschmitt.mstblelib.ERROR_AUTH_FAILED";
	public static final String ERROR_CONNECT = "com.messerschmitt.mstblelib.ERROR_CONNECT";
	public static final String ERROR_DISCOVER_SERVICES = "com.messerschmitt.mstblelib.ERROR_DISCOVER_SERVICES";
	public static final String ERROR_ENABLE_NOTIFY = "com.messerschmitt.mstblelib.ERROR_ENABLE_NOTIFY";
	public static final String ERROR_DOOR_STATE = "com.messerschmitt.mstblelib.ERROR_DOOR_STATE";
	public static final String ERROR_KEY_RESULT = "com.messerschmitt.mstblelib.ERROR_KEY_RESULT";
	public static final String ERROR_DEVICE_RESPONSE = "com.messerschmitt.mstblelib.ERROR_DEVICE_RESPONSE";

	public static final String EXTRA_DATA = "com.messerschmitt.mstblelib.EXTRA_DATA";

	private final MSTsmartkey mSmartkey;
	private final MSTBleUtils mBluetoothUtils;
	private BluetoothLeScanner mBleScanner; // For android 5 an above
	private final Handler mHandler;
	private final Runnable rDiscover_Devices;
	private final Runnable rConnect_Discover_Services;
	private final Runnable rWait_Device_Challenge;
	private final Runnable rApp_Response;
	private final Runnable rWait_Device_Response;
	private final Runnable rSend_Keydata;
	private final Runnable rSend_Keydata2;
	private final Runnable rSend_Keydata3;
	private final Runnable rSend_Keydata4;
	private final Runnable rWait_Key_Message_Data;
	private final Runnable rWait_Door_State;
	private final Runnable rWait_Disconnect;
	private final Runnable rTimeout;
	private final Runnable rTimeout_disc_service;
	private final Runnable rDelay_DeviceName;
	private final Runnable rTimeout_DeviceName;
	private final Runnable rTimeout_OverallTimeout;
	private final Runnable rWait_Door_StateEx;

	private BluetoothGatt mGatt;
	private BluetoothGattCharacteristic mstReadCharacteristic;
	private BluetoothGattCharacteristic mstWriteCharacteristic;

	/**
	 * Progress marker of the session: 0 at start, 1 on connect, 3 after service discovery, 4 once
	 * indications are requested, 5 after the challenge, 6 after the app response, 7 after the
	 * device response, 8 while key blocks are sent, 9 after the key result and 10 after the door
	 * state. Timeout runnables compare against these numbers.
	 */
	private int connectionStage;

	private boolean mScanning;

	/**
	 * mNotiEnabled becomes true when a challenge arrives. mNoti and mWaitResp are one-retry flags:
	 * the first timeout retries and sets them, and a second timeout reports an error.
	 */
	private boolean mNotiEnabled;
	private boolean mNoti;
	private boolean mWaitResp;
	/**
	 * Holds the last app response written. onCharacteristicWrite recognises that write by
	 * comparing array references, not contents.
	 */
	private byte[] mResponseData = new byte[17];

	private MSTBleDevice mstBleDevice;

	/**
	 * Reassembly state for fragmented notifications. rxBuf holds the full message and rxByteBuffer
	 * is the write cursor into it.
	 */
	private ByteBuffer rxByteBuffer;
	private byte[] rxBuf;
	private int rxMode;

	public MSTBleInterface(MSTBleUtils mBluetoothUtils, Context pContext, MSTsmartkey pSmartkey) {
		this.mBluetoothUtils = mBluetoothUtils;
		this.mSmartkey = pSmartkey;
		this.mContext = pContext;

		mBleScanner = mBluetoothUtils.getBluetoothAdapter().getBluetoothLeScanner(); // For
																						// android
																						// 5
																						// an
																						// above

		mHandler = new Handler();

		// Each step gets one fixed Runnable instance, so the same object can later be cancelled
		// with removeCallbacks.
		rDiscover_Devices = runnables(MSTBleInterface.CALLBACK_DISCOVER_DEVICES);
		rConnect_Discover_Services = runnables(MSTBleInterface.CALLBACK_CONNECT_DISCOVER_SERVICES);
		rWait_Device_Challenge = runnables(MSTBleInterface.CALLBACK_WAIT_DEVICE_CHALLENGE);

		rApp_Response = runnables(MSTBleInterface.CALLBACK_APP_RESPONSE);
		rWait_Device_Response = runnables(MSTBleInterface.CALLBACK_WAIT_DEVICE_RESPONSE);
		rSend_Keydata = runnables(MSTBleInterface.CALLBACK_SEND_KEYDATA);
		rSend_Keydata2 = runnables(MSTBleInterface.CALLBACK_SEND_KEYDATA2);
		rSend_Keydata3 = runnables(MSTBleInterface.CALLBACK_SEND_KEYDATA3);
		rSend_Keydata4 = runnables(MSTBleInterface.CALLBACK_SEND_KEYDATA4);
		rWait_Key_Message_Data = runnables(MSTBleInterface.CALLBACK_WAIT_KEY_MESSAGE_DATA);
		rWait_Door_State = runnables(MSTBleInterface.CALLBACK_WAIT_DOOR_STATE);
		rWait_Disconnect = runnables(MSTBleInterface.CALLBACK_WAIT_DISCONNECT);
		rTimeout = runnables(MSTBleInterface.CALLBACK_TIMEOUT);
		rTimeout_disc_service = runnables(MSTBleInterface.CALLBACK_TIMEOUT_DISCOVER_SERVICES);
		rDelay_DeviceName = runnables(CALLBACK_DELAY_DEVICENAME);
		rTimeout_DeviceName = runnables(CALLBACK_TIMEOUT_DEVICENAME);
		rTimeout_OverallTimeout = runnables(CALLBACK_OVERALL_TIMEOUT);
		rWait_Door_StateEx = runnables(MSTBleInterface.CALLBACK_WAIT_DOOR_STATE_EX);

		mScanning = false;
		mNotiEnabled = false;
		mNoti = false;
		mWaitResp = false;
		mResponseData = null;
		// -1 lets the scan callback accept the next matching lock.
		rxMode = -1;
	}

	/**
	 * Accepts only devices with 8-character names whose RSSI beats the threshold for their power
	 * source. The system code must match the smartkey's, and the type rule must hold.
	 */
	private final BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

		@Override
		public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
			if (null != device.getName() && device.getName().length() == 8) {
				// rxMode is -1 only until the first matching lock is taken, and mstOpenDoor sets it
				// back. Later scan results are ignored, so one scan connects to at most one device.
				if (rxMode < 0) {
					MSTBleDevice bleDevice = new MSTBleDevice(device);
					// The power flag picks the 12V threshold, and otherwise the battery one. A
					// stronger signal, meaning a higher RSSI, is needed to pass.
					int rssiVal = bleDevice.getmDevicePowerFlag()? mBluetoothUtils.getRSSI_12V() : mBluetoothUtils.getRSSI_Batt();

					if (rssi > rssiVal) {
						// System codes are compared modulo 1024, so 1030 and 6 match, both giving
						// 6. Type 0x0f is never taken. Types 0x01 and 0x08 are taken for any room,
						// and type 0x00 only when its device number is in the smartkey's rooms.
						if (mod(bleDevice.getmDeviceSystemCode(), 1024) == mod(mSmartkey.getSystemcode(), 1024)
								&& bleDevice.getmDeviceType() != 0x0f
								&& (bleDevice.getmDeviceType() == 0x01
										|| bleDevice.getmDeviceType() == 0x08 || (mSmartkey.Rooms()
										.contains(bleDevice.getmDeviceNumber()) && (bleDevice.getmDeviceType() == 0x00)))) {

							// The scan is stopped before connecting. The -1 time is ignored when
							// disabling.
							scanLeDevice(-1, false);

							// Setting rxMode away from -1 makes later scan results fall through,
							// so one scan yields one connection.
							rxMode = RX_MODE_SCAN;
							mstBleDevice = bleDevice;

							connectToMstDevice(mstBleDevice);
						}
					}
				}
			}
		}
	};

	/**
	 * The returned Runnable reads the fields when it runs, not when it is built, so it always acts
	 * on the current GATT and device.
	 */
	private Runnable runnables(final int param) {
		return new Runnable() {

			@Override
			public void run() {
				switch (param) {
				// The scan window ended with no match. It reports a scan timeout, cancels the
				// 10-second connect timeout and stops scanning.
				case MSTBleInterface.CALLBACK_DISCOVER_DEVICES:
					broadcastUpdate(ACTION_SCAN_TIMEOUT);
					mHandler.removeCallbacks(rTimeout);
					stopLeScan();
					break;
				// Posted 300 ms after the service and both characteristics were found. It switches
				// to auth mode so challenge messages are accepted.
				case MSTBleInterface.CALLBACK_CONNECT_DISCOVER_SERVICES:
					rxMode = RX_MODE_AUTH;
					enableNotification();
					break;
				case MSTBleInterface.CALLBACK_WAIT_DEVICE_CHALLENGE:
					// Fires 400 ms after enableNotification. If no challenge has arrived (stage
					// below 5), it requests indications once more, and on the next firing it
					// reports ERROR_ENABLE_NOTIFY and disconnects.
					if (connectionStage < 5 && mNotiEnabled == false) {
						if (!mNoti) {
							mNoti = true;
							enableNotification();
						} else {
							broadcastUpdate(ERROR_ENABLE_NOTIFY);
							closeGatt();
						}
					}
					break;

				case MSTBleInterface.CALLBACK_APP_RESPONSE:
					sendAppResponse(mstBleDevice.getAppResponseChallenge());
					break;
				// Fires 600 ms after the app response write completed. If deviceResponse has not
				// run (stage below 7), it resends once, and then reports ERROR_DEVICE_RESPONSE.
				case MSTBleInterface.CALLBACK_WAIT_DEVICE_RESPONSE:
					if (connectionStage < 7) {
						if (!mWaitResp) {
							mWaitResp = true;
							mHandler.removeCallbacks(rWait_Device_Response);
							sendAppResponse(mstBleDevice.getAppResponseChallenge());
						} else {
							disconnectFromMstDevice();
							broadcastUpdate(ERROR_DEVICE_RESPONSE);
						}
					}
					break;
				// The first block also switches to key mode, so type 0x02 replies are handled from
				// here on.
				case MSTBleInterface.CALLBACK_SEND_KEYDATA:
					rxMode = RX_MODE_KEY;
					sendBlock(0);
					break;
				case MSTBleInterface.CALLBACK_SEND_KEYDATA2:
					sendBlock(1);
					break;
				case MSTBleInterface.CALLBACK_SEND_KEYDATA3:
					sendBlock(2);
					break;
				case MSTBleInterface.CALLBACK_SEND_KEYDATA4:
					sendBlock(3);
					break;
				// Posted 1500 ms after the last key block write. Stage 9 is set only by
				// decodeKeyResult.
				case MSTBleInterface.CALLBACK_WAIT_KEY_MESSAGE_DATA:
					if (connectionStage < 9) {
						broadcastUpdate(ERROR_KEY_RESULT);
						disconnectFromMstDevice();
					}
					break;
				// Posted 5000 ms after the key result. Stage 10 is set only by doorStateReceived.
				case MSTBleInterface.CALLBACK_WAIT_DOOR_STATE:
					if (connectionStage < 10) {
						disconnectFromMstDevice();
						broadcastUpdate(ERROR_DOOR_STATE);
					}
					break;
				// Posted 2000 ms after disconnectFromMstDevice. It forces a disconnect if the lock
				// has not dropped the link by then.
				case MSTBleInterface.CALLBACK_WAIT_DISCONNECT:
					closeGatt();
					break;
				// Posted for 10 s when scanning starts, and cancelled on connect or when the scan
				// window ends.
				case MSTBleInterface.CALLBACK_TIMEOUT:
					broadcastUpdate(ERROR_CONNECT);
					closeGatt();
					break;
				// Posted for 3 s on connect and cancelled in onServicesDiscovered. The GATT is
				// closed at once rather than waiting for a disconnect callback.
				case MSTBleInterface.CALLBACK_TIMEOUT_DISCOVER_SERVICES:
					broadcastUpdate(ERROR_DISCOVER_SERVICES);
					closeGattErr();
					break;

				// Only lock types 0x01 and 0x08 take this path, which asks for the reader's name
				// before any key data is sent.
				case MSTBleInterface.CALLBACK_DELAY_DEVICENAME:
					rxMode = RX_MODE_NAME;
					getReaderDescription();
					break;
				// No name arrived within 500 ms, so the session goes on to the key data without
				// it.
				case MSTBleInterface.CALLBACK_TIMEOUT_DEVICENAME:
					getRoomNameFailed();
					break;
				case MSTBleInterface.CALLBACK_OVERALL_TIMEOUT:
					closeGattErr();
					break;
				// Posted 4 s after a 2-byte door-state message. Unlike the 1-byte case, it only
				// reports the error and does not disconnect.
				case MSTBleInterface.CALLBACK_WAIT_DOOR_STATE_EX:
					if (connectionStage < 10) {
						broadcastUpdate(ERROR_DOOR_STATE);
					}
					break;
				}
			}
		};
	}

	private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

		@Override
		public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
			switch (newState) {
			case BluetoothProfile.STATE_CONNECTED:
				// Arms the 3-second discovery timeout and cancels the connect timeout before
				// discovery is requested.
				mHandler.postDelayed(rTimeout_disc_service, 3000);
				mHandler.removeCallbacks(rTimeout);
				connectionStage = CALLBACK_CONNECT_DISCOVER_SERVICES;
				scanLeDevice(-1, false);
				gatt.discoverServices();
				break;
			case BluetoothProfile.STATE_DISCONNECTED:
				// In RX_MODE_KEY_EX a disconnect does not end the session: nothing is cleared, and
				// only rxMode returns to key mode.
				if (rxMode != RX_MODE_KEY_EX) {
					// The session is over: none of its pending steps may run on the closed link.
					mHandler.removeCallbacksAndMessages(null);
					mHandler.removeCallbacks(rTimeout_OverallTimeout);
					mHandler.removeCallbacks(rTimeout);
					mHandler.removeCallbacks(rWait_Disconnect);
					try {
						if (null != mGatt) {
							mGatt.close();
							mGatt = null;
						}
						mstBleDevice = null;
						// ACTION_FINISH_OPEN marks the end of the session for listeners, whatever
						// the outcome.
						broadcastUpdate(ACTION_FINISH_OPEN);
					} catch (UnknownError e) {
					}
				} else {
					rxMode = RX_MODE_KEY;
				}
				break;
			}
		};

		@Override
		public void onServicesDiscovered(BluetoothGatt gatt, int status) {
			// Both characteristics are cleared first, so any early return leaves them null. With
			// no next step posted, the 10-second overall timeout then closes the GATT.
			mstReadCharacteristic = null;
			mstWriteCharacteristic = null;
			connectionStage = 3;
			mHandler.removeCallbacks(rTimeout_disc_service);
			if (gatt == null) {
				return;
			}
			BluetoothGattService mstService = gatt.getService(MSTUtils.MSTPrivateServiceUUID);
			if (mstService == null) {
				return;
			}
			mstReadCharacteristic = mstService.getCharacteristic(MSTUtils.MSTReadCharacteristicUUID);
			if (mstReadCharacteristic == null) {
				return;
			}
			mstWriteCharacteristic = mstService.getCharacteristic(MSTUtils.MSTWriteCharacteristicUUID);
			if (mstWriteCharacteristic == null) {
				return;
			}
			mHandler.postDelayed(rConnect_Discover_Services, 300);
		};

		// Recognises which write finished by comparing the characteristic's value reference with
		// stored arrays, then chains the next step. If block 3 is 16 bytes or fewer, it is skipped
		// and the key-result wait starts after block 2.
		@Override
		public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
			if (status == BluetoothGatt.GATT_SUCCESS) {
				try {
					if (characteristic.getValue() == mResponseData) {
						waitForDeviceResponse();
					}
					if (characteristic.getValue() == mstBleDevice.getKeydataBlk(0x00)) {
						mHandler.postDelayed(rSend_Keydata2, 50);
					}
					if (characteristic.getValue() == mstBleDevice.getKeydataBlk(0x01)) {
						mHandler.postDelayed(rSend_Keydata3, 50);
					}
					if (characteristic.getValue() == mstBleDevice.getKeydataBlk(0x02)) {
						if (mstBleDevice.getKeydataBlk(0x03).length > 16) {
							mHandler.postDelayed(rSend_Keydata4, 50);
						} else {
							mHandler.postDelayed(rWait_Key_Message_Data, 1500);
						}
					}
					if (characteristic.getValue() == mstBleDevice.getKeydataBlk(0x03)) {
						mHandler.postDelayed(rWait_Key_Message_Data, 1500);
					}
				} catch (UnknownError e) {
				}
			}
		};

		@Override
		public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
			byte[] data = characteristic.getValue();
			checkCharacteristicChange(data);
		};

		@Override
		public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
			// A descriptor write that completes before the challenge clears any stored response,
			// so a later write can't be mistaken for it.
			if (connectionStage < 5) {
				mResponseData = null;
			}
		};
	};

	/**
	 * Header byte 0xFF ends the session. A nonzero high nibble means the message is fragmented:
	 * the high nibble is the last fragment index and the low nibble is this fragment's index.
	 * Messages of one byte are kept whole, and otherwise the header is stripped.
	 */
	private void checkCharacteristicChange(byte[] data) {
		if (data == null)
			return;
		if (data.length == 0)
			return;
		int messageType = 0;

		if (MSTUtils.ByteAsInt(data[0]) == 255) {
			deviceTimeout();
			return;
		} else {
			if (data.length > 1) {
				if ((MSTUtils.ByteAsInt(data[0]) & 0xF0) > 0) {
					if ((MSTUtils.ByteAsInt(data[0]) & 0x0F) == 0) {
						// A fragment with index 0 allocates (last+1)*length-1 bytes filled with
						// 0xFF. For example, header 0x20 with 20-byte packets gives 3*20-1 = 59
						// bytes, while three 19-byte payloads fill 57 of them.
						rxBuf = new byte[(((MSTUtils.ByteAsInt(data[0])) >> 4) + 1) * data.length - 1];
						for (int k = 0; k < rxBuf.length; k++) {
							rxBuf[k] = (byte) 0xFF;
						}
						this.rxByteBuffer = ByteBuffer.wrap(this.rxBuf);
					}
					byte[] fragment = Arrays.copyOfRange(data, 1, data.length);
					// A fragment with no started buffer, or one that would overflow it, is
					// dropped.
					if (this.rxByteBuffer == null || this.rxByteBuffer.remaining() < fragment.length) {
						return;
					}
					this.rxByteBuffer.put(fragment);
				} else {
					rxBuf = Arrays.copyOfRange(data, 1, data.length);
				}
				// Parsing goes on only at the last fragment, for example header 0x22. Headers 0x20
				// and 0x21 just store their payload.
				if ((MSTUtils.ByteAsInt(data[0])) >> 4 != (MSTUtils.ByteAsInt(data[0]) & 0x0F)) {
					return;
				}
			} else {
				rxBuf = Arrays.copyOf(data, data.length);
			}

			if (rxBuf.length > 0) {
				// The byte is widened with its sign, so 0xFF arrives as -1 and matches the (byte)
				// 0xFF case.
				messageType = rxBuf[0];
			} else {
				messageType = 0x00;
			}

			switch (messageType) {
			case (byte) 0xFF:
			case 0x00:
				break;
			case 0x01:
				// Auth messages count only in auth mode and need at least a mode byte.
				if (this.rxMode == RX_MODE_AUTH && rxBuf.length > 1) {
					int authMode = rxBuf[1];
					// Only the bits in mask 0x7F select the auth mode. The top bit of the byte is
					// ignored for this choice.
					authMode = authMode & 0x7F;
					switch (authMode) {
					// Challenge modes need 16 bytes, and shorter ones are ignored.
					case 0x02:
					case 0x03:
					case 0x10:
					case 0x11:
					case 0x12:
					case 0x13:
						if (this.rxBuf.length > 15) {
							mHandler.removeCallbacks(rWait_Device_Challenge);
							mNotiEnabled = true;
							deviceChallenge(Arrays.copyOf(this.rxBuf, 16));
						}
						break;
					// A device response is 11 bytes for mode 0x04 and 16 bytes for mode 0x06.
					case 0x04:
						if (rxBuf.length > 10) {
							mHandler.removeCallbacks(rWait_Device_Response);
							deviceResponse(Arrays.copyOf(this.rxBuf, 11));
						}
						break;
					case 0x06:
						if (rxBuf.length > 15) {
							mHandler.removeCallbacks(rWait_Device_Response);
							deviceResponse(Arrays.copyOf(this.rxBuf, 16));
						}
						break;
					// Any other auth mode ends the session.
					default:
						notSupportedAuthMode();
						break;
					}
				}
				break;
			case 0x02:
				// In key mode the length decides the meaning: 16 bytes is the key result, 1 byte
				// is the door state, and 2 bytes is the extended door state.
				if (this.rxMode == RX_MODE_KEY) {
					if (rxBuf.length == 16) {
						mHandler.removeCallbacks(rWait_Key_Message_Data);
						decodeKeyResult(Arrays.copyOf(rxBuf, 16));
					} else if (rxBuf.length == 1) {
						mHandler.removeCallbacks(rWait_Door_State);
						doorStateReceived();
					} else if (rxBuf.length == 2) {
						// Switching to RX_MODE_KEY_EX makes a disconnect that follows keep the
						// session state, as handled in onConnectionStateChange.
						rxMode = RX_MODE_KEY_EX;
						mHandler.removeCallbacks(rWait_Door_State);
						mHandler.postDelayed(rWait_Door_StateEx, 4000);
					}
				}
				break;
			case 0x03:
				// Codes 0x01 through 0x08 all reach authFailed after the switch. Any other code
				// returns with nothing done.
				if (rxBuf.length > 1) {
					switch (rxBuf[1]) {
					case 0x01:
						authFailed();
					case 0x02:
						authFailed();
					case 0x03:
						authFailed();
					case 0x04:
						authFailed();
					case 0x05:
						authFailed();
					case 0x06:
						authFailed();
					case 0x07:
						authFailed();
						break;
					case 0x08:
						break;
					default:
						return;
					}
					authFailed();
				}
				break;
			default:
				// Any other type, in name mode only, is the room-name reply, and the whole buffer
				// is taken as the name.
				if (rxMode == RX_MODE_NAME) {
					publishRoomName(rxBuf);
				}
				break;
			}
		}
	}

	/**
	 * The retry timer is armed before indications are requested, so a lost descriptor write still
	 * leads to a retry or an error.
	 */
	private void enableNotification() {
		try {
			mNotiEnabled = false;
			mHandler.postDelayed(rWait_Device_Challenge, 400);
			mGatt.setCharacteristicNotification(mstReadCharacteristic, true);
			BluetoothGattDescriptor descriptor = mstReadCharacteristic.getDescriptor(MSTUtils.MSTNotifyDescriptorUUID);
			descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
			mGatt.writeDescriptor(descriptor);
			connectionStage = 4;
		} catch (UnknownError e) {
		}
	}

	/**
	 * On success the app response is sent after 100 ms. A challenge that fails the check ends the
	 * session with ERROR_DEVICE_RESPONSE.
	 */
	private void deviceChallenge(byte[] lgDeviceIdOrChallenge) {
		mHandler.removeCallbacks(MSTBleInterface.this.rWait_Device_Challenge);
		connectionStage = 5;
		mNotiEnabled = true;
		mResponseData = null;
		if (mstBleDevice.checkDeviceChallenge(lgDeviceIdOrChallenge)) {
			mHandler.postDelayed(rApp_Response, 100);
		} else {
			broadcastUpdate(ERROR_DEVICE_RESPONSE);
			disconnectFromMstDevice();
		}
	}

	private void sendAppResponse(byte[] keyDataBlock) {
		connectionStage = 6;
		// A clone is stored and written, so onCharacteristicWrite can match this exact array by
		// reference.
		mResponseData = keyDataBlock.clone();
		mstWriteCharacteristic.setValue(mResponseData);
		mGatt.writeCharacteristic(mstWriteCharacteristic);
	}

	/**
	 * Key data is encoded in both branches before any block is sent. Types 0x01 and 0x08 first go
	 * through the room-name request, and others go straight to block 0.
	 */
	private void deviceResponse(byte[] data) {
		mHandler.removeCallbacks(rWait_Device_Response);
		connectionStage = 7;
		if (mstBleDevice.checkDecodeDeviceResponse(data)) {
			if ((mstBleDevice.getmDeviceType() != 0x01) && (mstBleDevice.getmDeviceType() != 0x08)) {
				if (mstBleDevice.encodeSendKeyData(mSmartkey.getKeydata())) {
					mHandler.postDelayed(rSend_Keydata, 100);
				} else {
					broadcastUpdate(ERROR_DEVICE_RESPONSE);
					disconnectFromMstDevice();
				}
			} else {
				if (mstBleDevice.encodeSendKeyData(mSmartkey.getKeydata())) {
					mHandler.postDelayed(rDelay_DeviceName, 100);
				} else {
					broadcastUpdate(ERROR_DEVICE_RESPONSE);
					disconnectFromMstDevice();
				}
			}
		} else {
			broadcastUpdate(ERROR_DEVICE_RESPONSE);
			disconnectFromMstDevice();
		}
	}

	private void notSupportedAuthMode() {
		if (rxMode == RX_MODE_AUTH) {
			broadcastUpdate(ERROR_AUTH_FAILED);
		}
		disconnectFromMstDevice();
	}

	/**
	 * Key data is scheduled first, so the session goes on however the name parses. Input longer
	 * than 16 bytes puts bytes 16..47 into the special name, with bytes 0..15 as the fallback. For
	 * 40 bytes, 24 are copied and the rest stay zero. "Special" is used when both names are empty.
	 */
	private void publishRoomName(byte[] roomNameData) {
		byte[] specialNameArr = new byte[32];
		byte[] nameArr = new byte[16];

		mHandler.removeCallbacks(rTimeout_DeviceName);
		mHandler.postDelayed(rSend_Keydata, 100);
		if (roomNameData.length > 16) {
			for (int k = 16; (k < roomNameData.length) && (k < 16 + 32); k++) {
				specialNameArr[k - 16] = roomNameData[k];
			}
			for (int k = 0; (k < 16); k++) {
				nameArr[k] = roomNameData[k];
			}
			String specialRoomName = MSTUtils.byteArrToTxtString(specialNameArr);
			if (specialRoomName.length() < 1) {
				specialRoomName = MSTUtils.byteArrToTxtString(nameArr);
			}
			if (specialRoomName.length() < 1) {
				specialRoomName = "Special";
			}
			broadcastUpdate(ACTION_SPECIAL_NAME, specialRoomName);
		} else {
			for (int k = 0; (k < roomNameData.length); k++) {
				nameArr[k] = roomNameData[k];
			}
			String specialRoomName = MSTUtils.byteArrToTxtString(nameArr);
			if (specialRoomName.length() < 1) {
				specialRoomName = "Special";
			}
			broadcastUpdate(ACTION_SPECIAL_NAME, specialRoomName);
		}
	}

	private void getRoomNameFailed() {
		mHandler.postDelayed(rSend_Keydata, 100);
	}

	private void waitForDeviceResponse() {
		mHandler.postDelayed(rWait_Device_Response, 600);
	}

	/**
	 * Arms the 500 ms name timeout, then sends a fixed 3-byte request. The reply is handled in the
	 * default branch of checkCharacteristicChange.
	 */
	private void getReaderDescription() {
		mHandler.postDelayed(rTimeout_DeviceName, 500);
		byte[] appResponse = { 0x00, 0x02, 0x01 };
		mstWriteCharacteristic.setValue(appResponse);
		mGatt.writeCharacteristic(mstWriteCharacteristic);
	}

	/**
	 * Only writes one block. The next block is chained from onCharacteristicWrite once this write
	 * succeeds.
	 */
	private void sendBlock(int blkNumber) {
		connectionStage = 8;
		try {
			mstWriteCharacteristic.setValue(mstBleDevice.getKeydataBlk(blkNumber));
			mGatt.writeCharacteristic(mstWriteCharacteristic);
		} catch (UnknownError e) {
			e.printStackTrace();
		}
	}

	/**
	 * Byte 6 equal to zero means the lock accepted the key. Either way, the door state is awaited
	 * for 5 s.
	 */
	private void decodeKeyResult(byte[] keyResultData) {
		mHandler.removeCallbacks(rWait_Key_Message_Data);
		mHandler.postDelayed(rWait_Door_State, 5000);
		connectionStage = 9;
		if (keyResultData[6] == 0) {
			broadcastUpdate(ACTION_OPEN_THE_DOOR);
		} else {
			broadcastUpdate(ACTION_OPEN_THE_DOOR_FAILED, "invalid Key Data");
		}
	}

	/**
	 * The door state ends the session normally, so stage 10 disarms both door-state timeouts.
	 */
	private void doorStateReceived() {
		mHandler.removeCallbacks(rWait_Door_State);
		connectionStage = 10;
		disconnectFromMstDevice();
	}

	private void authFailed() {
		mHandler.removeCallbacks(rWait_Key_Message_Data);
		if (rxMode == RX_MODE_AUTH) {
			broadcastUpdate(ERROR_AUTH_FAILED);
		}
		disconnectFromMstDevice();
	}

	private void deviceTimeout() {
		disconnectFromMstDevice();
	}

	/**
	 * The link is not dropped here. Indications are switched off and the lock is expected to
	 * disconnect, with closeGatt as the fallback after 2 s. The overall timeout is cancelled
	 * because this path has its own.
	 */
	private void disconnectFromMstDevice() {
		try {
			mHandler.removeCallbacks(rTimeout_OverallTimeout);
			mHandler.postDelayed(rWait_Disconnect, 2000);

			BluetoothGattDescriptor descriptor = mstReadCharacteristic.getDescriptor(MSTUtils.MSTNotifyDescriptorUUID);
			descriptor.setValue(BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
			mGatt.writeDescriptor(descriptor);
		} catch (UnknownError e) {
		}
	}

	/**
	 * Asks for a disconnect. Cleanup and ACTION_FINISH_OPEN then come from the STATE_DISCONNECTED
	 * callback. With no GATT, it only finishes.
	 */
	private void closeGatt() {
		mHandler.removeCallbacks(rTimeout_OverallTimeout);
		if (null == mGatt) {
			broadcastUpdate(ACTION_FINISH_OPEN);
		} else {
			try {
				mGatt.disconnect();
			} catch (UnknownError e) {
			}
		}
	}

	/**
	 * Closes at once without waiting for a disconnect callback, so it clears state and broadcasts
	 * ACTION_FINISH_OPEN itself.
	 */
	private void closeGattErr() {
		mHandler.removeCallbacks(rTimeout_OverallTimeout);
		if (null == mGatt) {
			broadcastUpdate(ACTION_FINISH_OPEN);
		} else {
			try {
				mGatt.close();
				mGatt = null;
				mstBleDevice = null;
				broadcastUpdate(ACTION_FINISH_OPEN);
			} catch (UnknownError e) {
			}
		}
	}

	/**
	 * Always returns a value in 0..y-1, for example mod(-3, 1024) = 1021, where plain % would give
	 * -3.
	 */
	private int mod(int x, int y) {
		int result = x % y;
		return result < 0 ? result + y : result;
	}

	@SuppressWarnings("deprecation")
	private void scanLeDevice(final int time, final boolean enable) {
		if (enable) {
			if (mScanning) {
				return;
			}
			mHandler.postDelayed(rDiscover_Devices, time);
			mHandler.postDelayed(rTimeout, 10000);
			mScanning = true;
			mBluetoothUtils.getBluetoothAdapter().startLeScan(mLeScanCallback);
		} else {
			mScanning = false;
			mHandler.removeCallbacks(rDiscover_Devices);
			mBluetoothUtils.getBluetoothAdapter().stopLeScan(mLeScanCallback);
		}
	}

	@SuppressWarnings("deprecation")
	private void stopLeScan() {
		mScanning = false;
		mHandler.removeCallbacks(rTimeout);
		mBluetoothUtils.getBluetoothAdapter().stopLeScan(mLeScanCallback);
	}

	/**
	 * A lock whose advertised data fails its LRC check is not connected to, and no broadcast is
	 * sent for it.
	 */
	private void connectToMstDevice(MSTBleDevice mstBleDevice) {
		if (mstBleDevice.getmIsLrcCorrect()) {
			broadcastUpdate(ACTION_CONNECT_TO, mstBleDevice.getmDeviceNumber());
			connectToDevice(mstBleDevice.getDevice());
		}
	}

	/**
	 * Connects only while no GATT exists, so a session opens one link. The call runs on the main
	 * looper with autoConnect off, and a 10-second overall timeout covers the whole exchange.
	 */
	private void connectToDevice(final BluetoothDevice bleDevice) {
		if (mGatt == null) {
			mHandler.postDelayed(rTimeout_OverallTimeout, 10000);
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					mGatt = bleDevice.connectGatt(mContext, false, gattCallback);
				}
			});
		}
	}

	/**
	 * Entry point of a session. It resets the stage and rxMode so the scan callback can take a new
	 * lock, then scans for 5 s.
	 */
	public void mstOpenDoor() {
		broadcastUpdate(MSTBleInterface.ACTION_START_OPEN);
		connectionStage = 0;
		rxMode = -1;
		scanLeDevice(5000, true);
	}

	/**
	 * Sends an action with no extras.
	 */
	private void broadcastUpdate(final String action) {
		final Intent intent = new Intent(action);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}

	private void broadcastUpdate(final String action, int specialData) {
		final Intent intent = new Intent(action);
		intent.putExtra(EXTRA_DATA, specialData);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}

	private void broadcastUpdate(final String action, String text) {
		final Intent intent = new Intent(action);
		intent.putExtra(EXTRA_DATA, text);
		LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent);
	}
}

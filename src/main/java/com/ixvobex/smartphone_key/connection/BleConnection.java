/*
 * Base of a BLE lock session: it scans for a matching lock, connects over GATT, enables
 * notifications and hands incoming frames to a subclass. startScan enables the adapter if needed,
 * then scans until isTargetDevice accepts an advertisement. Connection, service discovery and
 * notification setup follow, and most stages call cancel() on the shared scheduler before arming
 * their own timeout. handleAuthChallenge installs a FrameHandler on the LockDevice, through whose
 * decrypt later data passes. With autoPrepare set, the sequence pauses after service discovery
 * until performPreparedAction is called.
 */
package com.ixvobex.smartphone_key.connection;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.ixvobex.smartphone_key.OpenResult;
import com.ixvobex.smartphone_key.ProtocolVersion;
import com.ixvobex.smartphone_key.ble.model.RawPacket;
import com.ixvobex.smartphone_key.ble.model.ResponsePacket;
import com.ixvobex.smartphone_key.ble.model.VersionPacket;
import com.ixvobex.smartphone_key.connection.gatt.GattCallback;
import com.ixvobex.smartphone_key.connection.gatt.GattManager;
import com.ixvobex.smartphone_key.connection.scan.Advertisement;
import com.ixvobex.smartphone_key.connection.scan.ScanController;
import com.ixvobex.smartphone_key.connection.scan.ScannerFactory;
import com.ixvobex.smartphone_key.listeners.LockListener;
import com.ixvobex.smartphone_key.listeners.LockListenerV2;
import com.ixvobex.smartphone_key.net.model.Command;
import com.ixvobex.smartphone_key.receiver.LockResult;
import com.ixvobex.smartphone_key.util.TaskScheduler;

import java.security.GeneralSecurityException;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

abstract class BleConnection implements GattCallback {
	protected static final String logTag = DoorOpenConnection.class.getName();
	private final GattManager gatt = GattManager.create(this);
	private final TaskScheduler scheduler = new TaskScheduler();
	private ScanController scanner;
	private LockDevice device;
	/**
	 * Reconnect attempts left when service discovery times out; startScan resets it to 1.
	 */
	private int retryCount = 1;
	/**
	 * When true, onServicesDiscovered stops instead of enabling notifications, leaving that to
	 * performPreparedAction.
	 */
	private boolean autoPrepare;
	private boolean servicesDiscovered = false;
	private BluetoothAdapter bluetoothAdapter;
	/**
	 * Adapter state recorded in startScan; disableAdapter turns Bluetooth off only when this
	 * session turned it on.
	 */
	private boolean adapterWasEnabled;
	private boolean stateReceiverRegistered = false;
	protected Context context;
	LockListener listener;

	/**
	 * Continues startScan after bluetoothAdapter.enable(): the scan starts once the adapter
	 * reports STATE_ON, and turning it off reports BLUETOOTH_DISABLED.
	 */
	private final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
				Log.d(logTag, "Bluetooth action state changed");
				final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);
				if (state == BluetoothAdapter.STATE_ON) {
					onAdapterEnabled();
				} else if (state == BluetoothAdapter.STATE_OFF) {
					listener.onFailure(new OpenResult(LockResult.BLUETOOTH_DISABLED));
				}
			}
		}
	};

	BleConnection(Context context, boolean autoPrepare, LockListener listener) {
		this.context = context;
		this.autoPrepare = autoPrepare;
		this.listener = listener;

		// Without an adapter no scanner is created and scanner stays null; stopScan checks for
		// that, and startScan reports BLUETOOTH_NOT_AVAILABLE instead.
		initAdapter();
		if (bluetoothAdapter != null) {
			createScanner();
		}
	}

	/**
	 * Clears the device reference before the listener is called.
	 */
	private void failWith(OpenResult result) {
		gatt.disconnect();
		device = null;
		listener.onFailure(result);
	}

	private void handleDeviceFound(final LockDevice device) {
		connectDevice(device);
		listener.onDeviceFound();
	}

	private void onScanResult(Advertisement advertisement) {
		final BluetoothDevice bluetoothDevice = advertisement.getDevice();
		final String deviceName = advertisement.getName();
		try {
			// LockDevice throws IllegalArgumentException for names it cannot decode; such
			// advertisements are logged and scanning continues.
			final LockDevice device = new LockDevice(bluetoothDevice, deviceName, advertisement.getRssi());
			if (isTargetDevice(device)) {
				handleDeviceFound(device);
				scanner.stopScan();
			}
		} catch (IllegalArgumentException e) {
			Log.e(logTag, "Found Bluetooth device is not a compatible IxvobexLockDevice", e);
		}
	}

	private void connectDevice(final LockDevice device) {
		this.device = device;
		scanner.stopScan();
		// The cancel() here comes before the 10 s connection timeout is armed, dropping the scan
		// timeout set in onAdapterEnabled.
		scheduler.cancel();
		gatt.connect(context, this.device.getDevice());
		scheduler.schedule(this::onConnectError, 10000, TimeUnit.MILLISECONDS);
	}

	private void disableAdapter() {
		if (!adapterWasEnabled) {
			bluetoothAdapter.disable();
		}
	}

	private void disconnectGatt() {
		Log.d(logTag, "call disconnect Gatt");
		servicesDiscovered = false;
		gatt.disconnect();
	}

	/**
	 * Arms a 10 s scan timeout before starting the scan; connectDevice cancels it when a lock is
	 * found.
	 */
	private void onAdapterEnabled() {
		// Start BLE scan and raise onFailure if its not successful
		scheduler.schedule(this::onScanTimeout, 10000, TimeUnit.MILLISECONDS);
		scanner.startScan();
	}

	private void initAdapter() {
		BluetoothManager btManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		bluetoothAdapter = (btManager == null) ? null : btManager.getAdapter();
		if (bluetoothAdapter == null) {
			listener.onFailure(new OpenResult(LockResult.BLUETOOTH_NOT_AVAILABLE));
		}
	}

	private void createScanner() {
		scanner = ScannerFactory.create(bluetoothAdapter, this::onScanResult);
	}

	/**** Handling timeout situations ****/

	private void onScanTimeout() {
		Log.d(logTag, "Scan timeout");
		scanner.stopScan();
		listener.onFailure(new OpenResult(LockResult.SCAN_TIMEOUT));
	}

	private void onConnectError() {
		Log.d(logTag, "Error connect");
		listener.onFailure(new OpenResult(LockResult.BLE_CONNECTION_TIMEOUT));
		disconnectGatt();
	}

	/**
	 * Fires 4 s after onConnected if services were not found. E.g. with retryCount 1, the first
	 * timeout reconnects, which re-arms the 10 s connect timeout, and the second timeout fails
	 * with DISCOVER_SERVICES_ERROR.
	 */
	private void retryDiscoverServices() {
		if (retryCount > 0) {
			Log.d(logTag, "Error discovering services (Timeout in onConnect after 4000ms) - retrying ");
			retryCount--;
			gatt.disconnect();
			connectDevice(device);
		} else {
			Log.d(logTag, "Error discovering services (Timeout in onConnect after 4000ms)");
			failWith(new OpenResult(LockResult.DISCOVER_SERVICES_ERROR));
		}
	}

	private void onNotificationTimeout() {
		Log.d(logTag, "Timeout Error while enabling notification");
		listener.onFailure(new OpenResult(LockResult.ENABLE_NOTIFICATION_TIMEOUT));
		disconnectGatt();
	}

	private void onPreparedActionTimeout() {
		Log.d(logTag, "Error discovering services (Timeout in performPreparedAction)");
		failWith(new OpenResult(LockResult.DISCOVER_SERVICES_ERROR));
	}

	/**** End handling timeouts ****/

	/**** Gatt Callback implementation ****/

	@Override
	public void onServicesDiscovered() {
		Log.d(logTag, "onServicesDiscovered()");
		servicesDiscovered = true;

		// If we are autoconnecting, cancel the scheduled listener
		if (!autoPrepare) {
			gatt.enableNotifications();
		} else {
			scheduler.cancel();
			Log.d(logTag, "onServicesDiscovered() WE ARE PREPRARED");
		}
	}

	protected abstract void handleFrame(final LockDevice device, final ResponsePacket frame) throws BadPaddingException, IllegalBlockSizeException ;
	
	/**
	 * Called by subclasses with the lock's first frame. Versions 1 and 2 share AuthV12Handler and
	 * version 3 uses AuthSession. Any other version asks a LockListenerV2 for an update and fails
	 * authorization.
	 */
	void handleAuthChallenge(VersionPacket zeroNonceResponse, Command command) {
		if (!zeroNonceResponse.hasValidHeader()) {
			failWithResult(LockResult.DEVICE_RESPONSE_ERROR);
			return;
		}
		ProtocolVersion protocolVersion = zeroNonceResponse.getVersion();
		Log.d(logTag, "Auth version: " + protocolVersion.name());
		FrameHandler frameHandler;
		switch (protocolVersion) {
			case VERSION_1:
			case VERSION_2:
				frameHandler = new AuthV12Handler(this, command, scheduler, device, gatt);
				break;
			case VERSION_3:
				frameHandler = new AuthSession(this, command, scheduler, device, gatt);
				break;
			default: {
				Log.v(logTag, "Auth failed for authVersion");
				if (listener instanceof LockListenerV2) {
					((LockListenerV2) listener).onUpdateRequired();
				}
				failAuthAndDisconnect();
				return;
		}	}

		// Stored on the device so that onDataReceived and onAckReceived route later traffic
		// through this handler.
		device.setAuth(protocolVersion, frameHandler);
		frameHandler = device.getFrameHandler();
		frameHandler.onAuthChallenge(zeroNonceResponse);
	}

	@Override
	public void onAckReceived(final RawPacket frame) {
		// Relies on the handler installed by handleAuthChallenge.
		device.getFrameHandler().onAck(frame);
	}

	void failWithResult(LockResult result) {
		Log.d(logTag, "Error device response");
		listener.onFailure(new OpenResult(result));
		forceDisconnect();
	}

    /** Received a byte frame of unknown type. Either response to Zero Nonce,
      * or auth1, or auth2 (or dataframe, in the case of OpenDoor).
      * Frames will be handled accordingly.
      */
    @Override
	public void onDataReceived(byte[] byteFrame) {
		// Cancelling first stops the timeout armed by the previous step, such as AuthV12Handler's
		// 600 ms wait.
		scheduler.cancel();
		ResponsePacket frame;
		try {
			FrameHandler frameHandler = device.getFrameHandler();
			if (frameHandler == null) {
				// This is before a key has been selected, so there is no frame handler yet.
				frame = new ResponsePacket(byteFrame);
			} else {
				frame = device.getFrameHandler().decrypt(byteFrame);
			}
		} catch (GeneralSecurityException e) {
			Log.e(logTag, "Unable to decrypt data frame", e);
			// A decryption failure disconnects without a listener call here; subclasses may report
			// it in their forceDisconnect.
			forceDisconnect();
			return;
		}

		// Checks run in order: frames without data are dropped, a broadcast frame ends the
		// session, and an ack-typed data frame is treated as rejected key data.
		if (! frame.hasData()) {
			Log.i(logTag, "Ignoring incorrect data frame");
			return;
		}

		if (frame.isBroadcast()) {
			Log.v(logTag, "disconnect requested by terminal");
			forceDisconnect();
			return;
		}

		if (frame.isAck()) {
			Log.v(logTag, "invalid card data");
			failAuthAndDisconnect();
			return;
		}

		try {
			handleFrame(device, frame);
		} catch (GeneralSecurityException e) {
			Log.i(logTag, "Crypto failure during handleReceivedFrame()");
			failAuthAndDisconnect();
		}
	}

	@Override
	public void onConnected() {
		// Replaces the 10 s connection timeout with the 4 s service discovery timeout.
		scheduler.cancel();
		scheduler.schedule(this::retryDiscoverServices, 4000, TimeUnit.MILLISECONDS);
		scanner.stopScan();
	}

	@Override
	public void onServiceDiscoveryFailed() {
		failWithResult(LockResult.DISCOVER_SERVICES_ERROR);
	}

	protected abstract boolean isTargetDevice(LockDevice device);

	@Override
	public void onEnableNotification() {
		// After notifications are enabled, data must arrive within 500 ms; onDataReceived cancels
		// this timeout.
		scheduler.schedule(BleConnection.this::onNotificationTimeout, 500, TimeUnit.MILLISECONDS);
	}

	@Override
	public void onDisconnected() {
		scheduler.cancel();
		// Goes through disconnectGatt so that servicesDiscovered is reset for a reconnect.
		disconnectGatt();
	}

	@Override
	public void onWriteError() {
		Log.d(logTag, "Write Characteristic error");
	}

	/**** End gatt callback****/

	protected void failAuthAndDisconnect() {
		// Pending timeouts are cancelled first so that none of them reports a second failure
		// later.
		scheduler.cancel();
		Log.i(logTag, "Error auth failed. Disconnecting.");
		listener.onFailure(new OpenResult(LockResult.AUTHORIZATION_FAILED));
		forceDisconnect();
	}

	void forceDisconnect() {
		Log.d(logTag , "Force disconnectFromBleDevice");
		try {
			{
				// The GATT disconnect is delayed by 200 ms while close() runs at once. The adapter
				// is then turned off only if startScan found it off.
				scheduler.schedule(BleConnection.this::disconnectGatt, 200, TimeUnit.MILLISECONDS);
			}
			gatt.close();
			disableAdapter();
		} catch (Exception e) {
			Log.e(logTag, "Error disconnecting from BLE device", e);
		}
	}

	public boolean hasBluetoothAdapter() {
		return (bluetoothAdapter != null);
	}

	public void setAutoPrepare(boolean autoPrepare) {
		this.autoPrepare = autoPrepare;
	}

	public boolean isServicesDiscovered() {
		return servicesDiscovered;
	}

	public void performPreparedAction() {
		Log.d(logTag, "performPreparedAction");
		// If called before discovery has finished, it clears autoPrepare, so onServicesDiscovered
		// will enable notifications itself when it runs.
		if (!servicesDiscovered) {
			Log.d(logTag, "performPreparedAction - not prepared yet");
			autoPrepare = false;
			return;
		}

		// Cleared so that a repeated call takes the not-prepared path until services are found
		// again.
		servicesDiscovered = false;
		scheduler.schedule(BleConnection.this::onPreparedActionTimeout, 2000, TimeUnit.MILLISECONDS);
		gatt.enableNotifications();
	}

	public void stopScan() {
		if (scanner != null) {
			scanner.stopScan();
		}
		scheduler.cancel();
		if (stateReceiverRegistered) {
			context.unregisterReceiver(stateReceiver);
			stateReceiverRegistered = false;
		}
	}

	public void startScan() {
		// Each scan session allows one reconnect on a service discovery timeout.
		retryCount = 1;

		if (bluetoothAdapter != null) {
			adapterWasEnabled = bluetoothAdapter.isEnabled();
			context.registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
			stateReceiverRegistered = true;

			// If the adapter was off, enable() completes asynchronously and stateReceiver starts
			// the scan on STATE_ON.
			if (adapterWasEnabled) {
				onAdapterEnabled();
			} else {
				bluetoothAdapter.enable();
			}
		} else {
			Log.e(logTag, "Can not start scan - no bluetooth adapter");
			listener.onFailure(new OpenResult(LockResult.BLUETOOTH_NOT_AVAILABLE));
		}
	}

	void clearScheduledTasks() {
		scheduler.cancel();
	}
}

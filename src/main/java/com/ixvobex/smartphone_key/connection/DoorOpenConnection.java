/*
 * Opens a door lock with an IxvobexKey by moving received frames through three states. The first
 * frame starts authentication, and the second is the lock's auth response, which triggers the key
 * command upload. The third carries the opening result. opened records success, so the disconnect
 * paths report OTHER_ERROR only when the lock did not open.
 */
package com.ixvobex.smartphone_key.connection;

import android.content.Context;
import android.util.Log;

import com.ixvobex.smartphone_key.OpenResult;
import com.ixvobex.smartphone_key.ble.model.BatteryStatus;
import com.ixvobex.smartphone_key.ble.model.ChallengePacket;
import com.ixvobex.smartphone_key.ble.model.ResponsePacket;
import com.ixvobex.smartphone_key.ble.model.StatusPacket;
import com.ixvobex.smartphone_key.ble.model.VersionPacket;
import com.ixvobex.smartphone_key.listeners.LockListener;
import com.ixvobex.smartphone_key.net.model.IxvobexKey;
import com.ixvobex.smartphone_key.receiver.LockResult;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

public class DoorOpenConnection extends BleConnection {
	enum State {
		NOT_CONNECTED,
		CONNECT,
		CHECK_BYTE,
		AUTHENTICATE,
		OPEN,
	}
	private IxvobexKey key;
	private State state = State.NOT_CONNECTED;
	private boolean opened = false;

	public DoorOpenConnection(
		final Context context,
		final IxvobexKey key,
		final LockListener listener,
		boolean autoPrepare
	) {
		super(context, autoPrepare, listener);
		this.key = key;
	}

	/**
	 * A complete lock response reports DOORS_OPEN_SUCCESS or the lock's own result, with the
	 * payload type as opening time, the battery status and the display name. An incomplete one is
	 * reported as INVALID_KEY_RESPONSE_LENGTH.
	 */
	private void handleOpenFrame(final LockDevice device, final StatusPacket frame) {
		if (!frame.isLockResponse()) {
			Log.e(logTag, "handleOpen() invalid OpenDataFrame");
			failWithResult(LockResult.DEVICE_RESPONSE_ERROR);
			return;
		}

		if (frame.isComplete()) {
			int openingTime = frame.getPayloadType();
			BatteryStatus batteryStatus = frame.getBatteryStatus();
			String lockNumber = device.getDisplayName();

			if (frame.isSuccess()) {
				Log.d(logTag, "LOCK IS OPEN!!!");
				// Set before forceDisconnect below, so the success is not followed by OTHER_ERROR.
				opened = true;
				listener.onLockOpened(
						new OpenResult(
								LockResult.DOORS_OPEN_SUCCESS,
								openingTime,
								batteryStatus,
								lockNumber
						)
				);
			} else {
				Log.d(logTag, "Open door failed");
				LockResult lockResult = frame.getLockResult();
				listener.onFailure(
						new OpenResult(
								lockResult,
								openingTime,
								batteryStatus,
								lockNumber
						)
				);
			}
		} else {
			Log.d(logTag, "Key is invalid");
			listener.onFailure(new OpenResult(LockResult.INVALID_KEY_RESPONSE_LENGTH));
		}

		clearScheduledTasks();
		forceDisconnect();
	}

	@Override
	protected void handleFrame(LockDevice device, ResponsePacket frame)
		throws BadPaddingException,
		IllegalBlockSizeException
	{
		// The state advances before dispatch, so the next frame goes to the next step even if this
		// one fails; forceDisconnect resets the state to NOT_CONNECTED.
		switch (state)
		{
			case NOT_CONNECTED:
				state = State.AUTHENTICATE;
				handleAuthChallenge(new VersionPacket(frame), key);
				break;

			case AUTHENTICATE:
				state = State.OPEN;
				device.getFrameHandler().onAuthResponse(new ChallengePacket(frame));
				break;

			case OPEN:
				handleOpenFrame(device, new StatusPacket(frame));
				break;
		}
	}

	@Override
	protected boolean isTargetDevice(final LockDevice candidate)
	{
		// A lock matches on the key's lock number or on one of its special areas.
		return candidate.matchesKey(key.getLockName(), key.getSpecialAreas());
	}

	@Override
	public void onDisconnected() {
		super.onDisconnected();
		if (!opened) {
			// special treatment: if lock was not opened
			listener.onFailure(new OpenResult(LockResult.OTHER_ERROR));
		}
	}

	@Override
	void forceDisconnect() {
		// Reset so that a reconnect starts again at the auth challenge.
		state = State.NOT_CONNECTED;
		super.forceDisconnect();
		if (!opened) {
			// special treatment: if lock was not opened
			listener.onFailure(new OpenResult(LockResult.OTHER_ERROR));
		}
	}
}

/*
 * A lock found by scanning, identified by its signal strength and by the key id and special id
 * decoded from its Base64 advertised name. It also holds the session state that the FrameHandler
 * shares: the four-byte nonce, the chosen protocol version and handler, and the outgoing command
 * chunks. It provides the CRC the handlers use to check frames.
 */
package com.ixvobex.smartphone_key.connection;

import android.bluetooth.BluetoothDevice;
import android.util.Base64;
import android.util.Log;

import com.ixvobex.smartphone_key.ProtocolVersion;
import com.ixvobex.smartphone_key.ble.model.ChallengePacket;
import com.ixvobex.smartphone_key.util.ByteConversions;

import java.util.List;

public class LockDevice {
	private static final String logTag = "com.ixvobex.smartphone_key.b.b";
	/**
	 * AuthV12Handler.sendAuthFrame sets bytes 0-1; setNonce sets bytes 2-3 from the lock's reply.
	 */
	final byte[] nonce = new byte[4];

	private BluetoothDevice bluetoothDevice;
	private int keyId;
	private int specialId;
	private int rssi;
	private ProtocolVersion authVersion = ProtocolVersion.INVALID;
	private FrameHandler frameHandler;
	private List<byte[]> frames;

	LockDevice(BluetoothDevice bluetoothDevice,
			   String deviceNameAsBase64,
			   final int rssi) {
		this.bluetoothDevice = bluetoothDevice;
		this.rssi = rssi;

		Log.d(logTag, "Init device with name: " + deviceNameAsBase64);
		try {
			// Names matching this pattern are accepted but leave keyId and specialId at 0.
			if (deviceNameAsBase64.matches("COM ([0-9A-FxX]*)")) {
				return;
			}

			// At least three decoded bytes are needed; fewer make readSpecialId throw, which is
			// rethrown as IllegalArgumentException. E.g. bytes 0x01 0x2C 0x05 give keyId 300 and
			// specialId 5.
			byte[] bytes = Base64.decode(deviceNameAsBase64.getBytes(), Base64.DEFAULT);
			keyId = readKeyId(bytes);
			specialId = readSpecialId(bytes);
		} catch (IllegalArgumentException|ArrayIndexOutOfBoundsException e) {
			Log.e(logTag, "Illegal base64 deviceName: " + deviceNameAsBase64);
			throw new IllegalArgumentException("Illegal base64: " + deviceNameAsBase64, e);
		}
	}

	static int crc16(int crc, byte[] b) {
		return crc16Range(crc, b, 0, b.length);
	}

	/**
	 * Reflected CRC-16 with polynomial 0x8408, seeded by crc, inverted and masked to 16 bits at
	 * the end. The loop starts at 1, so the first byte of the range never enters the sum.
	 */
	static int crc16Range(int crc, byte[] b, int offset, int length) {
		for (int i = 1; i < length; i++) {
			byte bb = b[i+offset];
			crc ^= ByteConversions.toUnsigned(bb);
			for (int j = 0; j < 8; j++) {
				int tmp = crc & 0x01; crc = crc >> 1;
				if (tmp == 0x01)
					crc ^= 0x8408;
			}
		}
		crc = ~crc;

		return crc & 0xffff;
	}

	private int readKeyId(byte[] bytes) {
		if (bytes.length < 2) {
			return 0;
		}
		return (ByteConversions.toUnsigned(bytes[0]) << 8) + ByteConversions.toUnsigned(bytes[1]);
	}

	private int readSpecialId(byte b[]) {
		return ByteConversions.toUnsigned(b[2]);
	}

	ProtocolVersion getAuthVersion() {
		return authVersion;
	}

	void setAuth(ProtocolVersion authVersion, FrameHandler frameHandler) {
		this.authVersion = authVersion;
		this.frameHandler = frameHandler;
	}

	void setNonce(ChallengePacket challenge) {
		this.nonce[2] = challenge.getSequence();
		this.nonce[3] = challenge.getFlags();
	}

	void setFrames(List<byte[]> frames) {
		this.frames = frames;
	}

	boolean matchesKey(String lockName, List<Integer> specialIds)
	{
		if (lockName == null)
			return false;
		// Advertisements weaker than -75 dBm are rejected before any id comparison.
		if(this.rssi < -75)
			return false;
		int lockNumber;
		try {
			// E.g. lockName "300" matches a device with keyId 300, or any device whose specialId
			// is in specialIds; a non-numeric name never matches.
			lockNumber = Integer.parseInt(lockName);
			if(lockNumber == this.keyId) {
				return true;
			} else if(specialIds.contains(this.specialId)) {
				return true;
			}
		} catch (NumberFormatException e) {
			Log.e(logTag, "Invalid keyName: " + lockName);
			return false;
		}
		return false;
	}


	byte[] getFrame(int i) {
		return frames.get(i);
	}

	BluetoothDevice getDevice() {
		return this.bluetoothDevice;
	}

	public String getDisplayName() {
		if (specialId == 0)
			return String.valueOf(keyId);
		else
			return "Special: " + specialId;
	}

	int getKeyId() {
		return keyId;
	}

	int getFrameCount() {
		return frames.size();
	}

	FrameHandler getFrameHandler() {
		return frameHandler;
	}

	byte[] getNonce() {
		return nonce;
	}
}

/*
 * Runs version 1 and 2 authentication and the command upload for one lock connection.
 * onAuthChallenge checks the lock's first frame with a CRC seeded by the key id and schedules
 * sendAuthFrame. That writes a 17-byte frame carrying two fresh random nonce bytes. onAuthResponse
 * checks the lock's reply against that frame's CRC, completes the nonce and stores the
 * CRC-protected command as numbered chunks on the LockDevice, which onAck then writes one at a
 * time. The CRCs chain from one step to the next, so the three callbacks must run in that order.
 */
package com.ixvobex.smartphone_key.connection;

import android.util.Log;

import com.ixvobex.smartphone_key.OpenResult;
import com.ixvobex.smartphone_key.ble.model.ChallengePacket;
import com.ixvobex.smartphone_key.ble.model.RawPacket;
import com.ixvobex.smartphone_key.ble.model.ResponsePacket;
import com.ixvobex.smartphone_key.ble.model.VersionPacket;
import com.ixvobex.smartphone_key.connection.gatt.GattManager;
import com.ixvobex.smartphone_key.net.model.Command;
import com.ixvobex.smartphone_key.receiver.LockResult;
import com.ixvobex.smartphone_key.util.ByteConversions;
import com.ixvobex.smartphone_key.util.TaskScheduler;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class AuthV12Handler implements FrameHandler {
	private static final String logTag = "com.ixvobex.smartphone_key.b.e";
	/**
	 * The auth frame written last; an acknowledgement equal to it means the lock received the auth
	 * frame rather than a command chunk.
	 */
	private byte[] lastFrame = null;
	/**
	 * CRC of the lock's first frame; it seeds both the auth frame CRC and the command CRC.
	 */
	private int challengeCrc;
	/**
	 * CRC stored in the auth frame's last two bytes; it seeds the check of the lock's auth
	 * response.
	 */
	private int frameCrc;
	/**
	 * Index into the device's frame list of the chunk being sent; index 0 holds the
	 * highest-numbered chunk.
	 */
	private int frameIndex;
	private int keyId;

	private final BleConnection connection;
	private final Command command;
    private final TaskScheduler scheduler;
	private final LockDevice device;
	private final GattManager gatt;

	AuthV12Handler(BleConnection connection, Command command, TaskScheduler scheduler, LockDevice device, GattManager gatt)
	{
		this.connection = connection;
		this.command = command;
		this.scheduler = scheduler;
		this.device = device;
		this.gatt = gatt;
		this.keyId = device.getKeyId();
	}

	private int getKeyId() {
		return keyId;
	}

    /**
     * Any exception from the list lookup or the write ends the session as an authorization
     * failure.
     */
    private void sendFrame(int frameIndex) {
        try {
            byte[] frame = this.device.getFrame(frameIndex);
            gatt.write(frame);
        } catch (Exception e) {
            connection.failAuthAndDisconnect();
        }
    }

    /**
     * Builds a 9-byte header (a zero, this frame's CRC, the four nonce bytes, then the response
     * CRC, each CRC low byte first) before the payload and CRCs it, seeded with challengeCrc. Only
     * that CRC and the payload are queued, not the header. E.g. a 30-byte payload gives 32 bytes,
     * split into two 16-byte pieces.
     */
    private void sendCommandFrame(byte[] payload, int challengeCrc, int frameCrc, int responseCrc) {
		byte[] bytes = new byte[payload.length + 9];
		bytes[0] = 0;
		bytes[1] = ByteConversions.lowByte(frameCrc);
		bytes[2] = ByteConversions.highByte(frameCrc);
        System.arraycopy(device.getNonce(), 0, bytes, 3, 4);
		bytes[7] = ByteConversions.lowByte(responseCrc);
		bytes[8] = ByteConversions.highByte(responseCrc);
		System.arraycopy(payload, 0, bytes, 9, payload.length);
		frameCrc = LockDevice.crc16(challengeCrc, bytes);
        bytes = new byte[(payload.length + 2)];
		bytes[0] = ByteConversions.lowByte(frameCrc);
		bytes[1] = ByteConversions.highByte(frameCrc);
		System.arraycopy(payload, 0, bytes, 2, payload.length);
		device.setFrames(splitIntoFrames(bytes));
	}

	/**
	 * Cuts raw into ceil(length/16) pieces, each prefixed with its piece number, and lists them
	 * from the highest number down. E.g. 34 bytes give piece 2 (2 bytes), then pieces 1 and 0 (16
	 * bytes each), so the list starts with a 3-byte chunk numbered 2.
	 */
	private static List<byte[]> splitIntoFrames(byte[] raw) {
		List list = new ArrayList();
		int size = raw.length / 16;
		if (raw.length % 16 != 0) {
			size++;
		}
		for (int i = size - 1; i >= 0; i--) {
            // Only the highest-numbered piece can be short, and only when the length is not a
            // multiple of 16.
            list.add(buildFrameChunk(raw, i, (i == size - 1 && raw.length % 16 != 0) ? raw.length % 16 : 16));
		}
		return list;
	}

	/**
	 * Each chunk is one number byte followed by payloadLength bytes copied from offset frameNr*16.
	 */
	private static byte[] buildFrameChunk(byte[] commandPayload, int frameNr, int payloadLength) {
		byte[] chunk = new byte[(payloadLength + 1)];
		chunk[0] = (byte) frameNr;
        System.arraycopy(commandPayload, frameNr * 16, chunk, 1, payloadLength);
		return chunk;
	}

    /**
     * No transform is applied for these versions; the bytes are only wrapped.
     */
    public ResponsePacket decrypt(byte[] frame) {
		return new ResponsePacket(frame);
    }

    public void onAuthResponse(ChallengePacket challenge) {
		if (!challenge.isChallenge()) {
			connection.failWithResult(LockResult.DEVICE_RESPONSE_ERROR);
			return;
		}
		scheduler.cancel();
		// The reply's CRC is seeded by the auth frame's CRC, which ties it to the frame just sent.
		int crc = challenge.crc16(getFrameCrc());
		if (!challenge.checkCrc(crc)) {
			connection.failWithResult(LockResult.INVALID_AUTHENTICATED_2_CRC);
			return;
		}
		acknowledgeFrame(crc);
        // Nonce bytes 0 and 1 were set in sendAuthFrame; bytes 2 and 3 come from this reply, so
        // the nonce is complete only from here.
        device.setNonce(challenge);
        sendCommandFrame(command.getPayload(), challengeCrc, getFrameCrc(), crc);
		// Reset before the first write so that onAck compares acknowledgements against the first
		// chunk of the new list.
		frameIndex = 0;
		scheduler.schedule(this::sendCurrentFrame, 100, TimeUnit.MILLISECONDS);
	}

	public void onAuthChallenge(VersionPacket zeroNonceResponse) {
		scheduler.cancel();
		// The key id is re-read and lastFrame cleared, so a repeated challenge starts from fresh
		// state.
		setKeyId(device.getKeyId());
		lastFrame = null;
		int crc = zeroNonceResponse.crc16(getKeyId());
		if (!zeroNonceResponse.checkCrc(crc)) {
			connection.failWithResult(LockResult.INVALID_AUTHENTICATED_1_CRC);
            return;
		}
		setChallengeCrc(crc);
		scheduler.schedule(this::sendAuthFrame, 20, TimeUnit.MILLISECONDS);
	}

	public void onAck(RawPacket frame)
	{
		// An echo of the auth frame means the lock's reply comes next. failDeviceResponse fires
		// after 600 ms unless the scheduler is cancelled first, as onDataReceived in BleConnection
		// does for any incoming data.
		if (frame.sameDataAs(lastFrame)) {
			scheduler.schedule(this::failDeviceResponse, 600, TimeUnit.MILLISECONDS);
		}
		else if (device.getFrameCount() > 0 &&
		    frame.sameDataAs(device.getFrame(frameIndex))) {
			// Until the last chunk is acknowledged, the index advances and the next chunk goes out
			// 10 ms later. After the last chunk, the lock's result must arrive within 6 s.
			if (frameIndex < device.getFrameCount() - 1) {
				frameIndex++;
                scheduler.schedule(this::retryCurrentFrame, 10, TimeUnit.MILLISECONDS);
			} else {
				scheduler.schedule(this::onTransmitTimeout, 6000, TimeUnit.MILLISECONDS);
			}
		}
		else {
			Log.d(logTag, "Something is wrong");
		}
	}

	private void acknowledgeFrame(int i) {
	}

	private void onTransmitTimeout() {
		Log.e(logTag, "timeout after transmitting key to terminal");
		connection.listener.onFailure(new OpenResult(LockResult.KEY_RESULT_ERROR));
		connection.forceDisconnect();
	}

	private void failDeviceResponse() {
		connection.failWithResult(LockResult.DEVICE_RESPONSE_ERROR);
	}

	private int getFrameCrc() {
		return frameCrc;
	}

	private void setFrameCrc(int frameCrc) {
		this.frameCrc = frameCrc;
	}

	private void setChallengeCrc(int challengeCrc) {
		this.challengeCrc = challengeCrc;
	}

	private void setKeyId(int authenticationKeyId) {
		keyId = authenticationKeyId;
	}

	//----- Some simple methods only needed for scheduler calls

    private void sendCurrentFrame() {
        sendFrame(frameIndex);
    }

	/**
	 * Sends at the index onAck already advanced, so this is the next chunk, not a repeat.
	 */
	private void retryCurrentFrame() {
        sendFrame(frameIndex);
    }

	//----- the rest
	private void sendAuthFrame() {
		SecureRandom random = new SecureRandom();
		byte[] bytes = new byte[2];
		random.nextBytes(bytes);

		// setze wandernde Nonce
		device.nonce[0] = bytes[0];
		device.nonce[1] = bytes[1];

		// Bytes 0-12 are fixed except the auth version at index 6. The nonce goes at 13-14 and the
		// CRC, low byte first, at 15-16. The CRC is computed while 15 and 16 are still zero.
		byte[] authFrame = new byte[17];
		authFrame[0] = 0;
		authFrame[1] = 1;
		authFrame[2] = 2;
		authFrame[3] = 0;
		authFrame[4] = 1;
		authFrame[5] = 0;
		authFrame[6] = (byte) device.getAuthVersion().getValue();
		authFrame[7] = 1;
		authFrame[8] = 1;
		authFrame[9] = 1;
		authFrame[10] = 1;
		authFrame[11] = 1;
		authFrame[12] = 1;
        authFrame[13] = device.nonce[0];
        authFrame[14] = device.nonce[1];
        int crc = LockDevice.crc16(challengeCrc, authFrame);
		authFrame[15] = ByteConversions.lowByte(crc);
		authFrame[16] = ByteConversions.highByte(crc);

        lastFrame = authFrame;
		// This is the crc just written, read back from the frame; it seeds the check in
		// onAuthResponse.
		setFrameCrc(readTrailingCrc(authFrame));
		gatt.write(authFrame);
	}

	/**
	 * Reads the last two bytes low byte first; e.g. 0x34 then 0x12 gives 0x1234.
	 */
	private int readTrailingCrc(byte[] value) {
		return ((ByteConversions.toUnsigned(value[value.length - 1])) << 8) +
				ByteConversions.toUnsigned(value[value.length - 2]);
	}

}

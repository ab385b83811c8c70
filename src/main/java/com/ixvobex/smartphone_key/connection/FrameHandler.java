/*
 * Per-protocol authentication strategy installed on LockDevice by
 * BleConnection.handleAuthChallenge: onAuthChallenge takes the lock's first frame, onAuthResponse
 * its reply, onAck each write acknowledgement, and decrypt each later incoming frame.
 */
package com.ixvobex.smartphone_key.connection;

import com.ixvobex.smartphone_key.ble.model.ChallengePacket;
import com.ixvobex.smartphone_key.ble.model.RawPacket;
import com.ixvobex.smartphone_key.ble.model.ResponsePacket;
import com.ixvobex.smartphone_key.ble.model.VersionPacket;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

public interface FrameHandler {
	void onAuthResponse(ChallengePacket auth2Candidate) throws BadPaddingException, IllegalBlockSizeException;

	void onAuthChallenge(VersionPacket auth1Candidate);

	void onAck(RawPacket frame);

	ResponsePacket decrypt(byte[] data) throws BadPaddingException, IllegalBlockSizeException;
}

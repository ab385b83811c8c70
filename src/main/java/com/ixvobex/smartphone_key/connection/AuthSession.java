/*
 * Runs the phone's side of a lock's authentication handshake over BLE, then sends the command
 * payload as encrypted chunks. onAuthChallenge checks the device's first frame with a CRC seeded
 * by the key id. startKeyExchange then sends a frame holding a fresh ephemeral public key, and
 * that frame's CRC seeds the check in onAuthResponse. onAuthResponse decrypts the device's token,
 * derives the session ciphers, and stores the encrypted, padded payload on the device as chunks.
 * onAck then sends one chunk per acknowledgement, and timeouts and follow-up steps run as tasks on
 * the shared scheduler.
 */
package com.ixvobex.smartphone_key.connection;

import android.os.Build;
import android.util.Log;

import com.ixvobex.smartphone_key.OpenResult;
import com.ixvobex.smartphone_key.ProtocolVersion;
import com.ixvobex.smartphone_key.ble.model.ChallengePacket;
import com.ixvobex.smartphone_key.ble.model.RawPacket;
import com.ixvobex.smartphone_key.ble.model.ResponsePacket;
import com.ixvobex.smartphone_key.ble.model.VersionPacket;
import com.ixvobex.smartphone_key.connection.gatt.GattManager;
import com.ixvobex.smartphone_key.net.model.Command;
import com.ixvobex.smartphone_key.receiver.LockResult;
import com.ixvobex.smartphone_key.util.ByteConversions;
import com.ixvobex.smartphone_key.util.TaskScheduler;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.Security;
import java.security.interfaces.ECPublicKey;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * Fields carry state between handler calls, so one instance serves one handshake in the order
 * challenge, key-exchange ack, response, chunk acks.
 */
class AuthSession implements FrameHandler {

    private static final String LOG_TAG = "f";

    private final Command command;
    private final BleConnection connection;
    private final TaskScheduler scheduler;
    private final LockDevice device;
    private final GattManager gatt;
    private final SessionCrypto crypto = new SessionCrypto();

    /**
     * Index of the chunk last written and now awaiting an ack; onAuthResponse resets it to 0.
     */
    private int partIndex;
    /**
     * CRC of the verified challenge frame, used as the seed for the key-exchange frame's CRC.
     */
    private int lastCrc;
    /**
     * The key-exchange frame, kept so onAck can tell its ack apart from chunk acks; cleared when a
     * challenge arrives.
     */
    private byte[] pendingFrame = null;
    private int keyId;
    /**
     * CRC of the sent key-exchange frame, used as the seed when checking the device's response.
     */
    private int crcSeed;

    AuthSession(BleConnection connection,
                Command command,
                TaskScheduler scheduler,
                LockDevice device,
                GattManager gatt) {
        this.connection = connection;
        this.command = command;
        this.scheduler = scheduler;
        this.device = device;
        this.gatt = gatt;
    }

    static {
        // Position 1 is the highest priority, so later lookups made without naming a provider try
        // Bouncy Castle first.
        Security.insertProviderAt(new BouncyCastleProvider(), 1);
    }

    @Override
    public ResponsePacket decrypt(byte[] bytes) throws BadPaddingException, IllegalBlockSizeException {
        Log.d(LOG_TAG, "decodeCharacteristicChange() input length=" + bytes.length);
        // Before deriveSessionKeys has run there is no session cipher, so frames pass through
        // unchanged.
        if (crypto.decryptCipher == null) {
            return new ResponsePacket(bytes);
        }
        // AES/CBC/NoPadding, so the input length must be a multiple of 16 or doFinal throws
        // IllegalBlockSizeException. doFinal resets the cipher to its initial IV, so every frame
        // is decrypted from the same IV.
        return new ResponsePacket(crypto.decryptCipher.doFinal(bytes));
    }

    @Override
    public void onAuthResponse(ChallengePacket challenge) throws BadPaddingException, IllegalBlockSizeException {
        if (!challenge.isResponse()) {
            Log.d(LOG_TAG, "AuthenticateDataFrame has invalid header: <" + challenge.toHex() + ">");
            connection.failWithResult(LockResult.DEVICE_RESPONSE_ERROR);
            return;
        }

        // Cancels the 600 ms timeout that onAck set when the key-exchange frame was acknowledged.
        scheduler.cancel();

        // Chains the CRCs: the seed is the CRC of the frame sent in startKeyExchange.
        int crc = challenge.crc16(getCrcSeed());
        if (!challenge.checkCrc(crc)) {
            Log.d(LOG_TAG, "Invalid CRC");
            connection.failWithResult(LockResult.INVALID_AUTHENTICATED_2_CRC);
            return;
        }

        device.setNonce(challenge);
        byte[] token = challenge.getToken();
        // responseCipher exists only after performKeyExchange, so this step depends on
        // startKeyExchange having run first.
        byte[] responseBytes = crypto.responseCipher.doFinal(token);
        // The decrypted token is XORed into the HKDF key and IV, so the first 16 bytes must be
        // present.
        crypto.deriveSessionKeys(responseBytes);
        byte[] paddedKey = padKey(command.getPayload());
        byte[] encryptedKey = crypto.encryptCipher.doFinal(paddedKey);
        sendKeyChunks(encryptedKey);

        partIndex = 0;
        // Only the first chunk is sent from here; onAck sends the remaining chunks after each one
        // is acknowledged.
        scheduler.schedule(this::sendFirstChunk, 100, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onAuthChallenge(VersionPacket zeroNonceResponse) {
        scheduler.cancel();

        setKeyId(device.getKeyId());
        pendingFrame = null;

        // The first frame's CRC is seeded with the device's key id, and the result seeds the next
        // frame.
        int crc = zeroNonceResponse.crc16(getKeyId());

        if (!zeroNonceResponse.checkCrc(crc)) {
            Log.d(LOG_TAG, "Invalid CRC");
            connection.failWithResult(LockResult.INVALID_AUTHENTICATED_1_CRC);
            return;
        }

        setLastCrc(crc);
        scheduler.schedule(this::startKeyExchange, 20, TimeUnit.MILLISECONDS);
    }

    @Override
    public void onAck(RawPacket frame) {
        // An ack of the key-exchange frame only starts the wait for the auth response, which
        // onAuthResponse cancels.
        if (frame.sameDataAs(pendingFrame)) {
            scheduler.schedule(this::onAuthenticationTimeout, 600, TimeUnit.MILLISECONDS);
            return;
        }

        int frameCount = device.getFrameCount();

        // A mismatched or unexpected ack is logged and ignored, and nothing is resent. Any timeout
        // already scheduled is left to fire.
        if (frameCount <= 0 || !frame.sameDataAs(device.getFrame(partIndex))) {
            Log.d(LOG_TAG, "Something is wrong. We have sent part " + partIndex + " of " + device.getFrameCount() + " but the confirmed bytes don't match what we have tried to send");
            return;
        }

        if (partIndex < frameCount - 1) {
            partIndex++;
            scheduler.schedule(this::sendNextChunk, 10, TimeUnit.MILLISECONDS);
        } else {
            // After the last chunk is acknowledged, the result has 6 seconds to arrive before
            // onKeyResultTimeout ends the session.
            scheduler.schedule(this::onKeyResultTimeout, 6000, TimeUnit.MILLISECONDS);
        }
    }

    private int getKeyId() {
        return this.keyId;
    }

    private void setCrcSeed(int seed) {
        this.crcSeed = seed;
    }

    private void setLastCrc(int crc) {
        this.lastCrc = crc;
    }

    private void startKeyExchange() {
        try {
            // lets the catch below see an IOException thrown sneakily by the crypto helper
            if (false) {
                throw (IOException) null;
            }
            // Two fresh random bytes go into the device nonce before the key exchange.
            byte[] rand = new byte[2];
            new SecureRandom().nextBytes(rand);
            device.nonce[0] = rand[0];
            device.nonce[1] = rand[1];

            String publicKeyString = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAEkgsqWm5wFXXxM1tW82jZNBVZUdpPiEX8PnddcQTnSgzYF7l7uXabCNdGWYM6/+ebRsHMT+cb/8Cow4YaRkbvWg==";
            byte[] decoded = decodeBase64(publicKeyString);
            KeyFactory keyFactory = KeyFactory.getInstance("EC");
            // The embedded key is an X.509 SubjectPublicKeyInfo encoding, parsed as an EC public
            // key.
            ECPublicKey remotePublicKey = (ECPublicKey) keyFactory.generatePublic(new X509EncodedKeySpec(decoded));
            byte[] publicKey = crypto.performKeyExchange(remotePublicKey);

            // Frame layout: 7 header bytes, 64 bytes of public key (X then Y), then a 2-byte CRC
            // stored low byte first, for 73 bytes in all.
            int headerLength = 7;
            byte[] bytes = new byte[publicKey.length + headerLength + 2];
            bytes[0] = 0x00;
            bytes[1] = 0x01;
            bytes[2] = 0x02;
            bytes[3] = 0x00;
            bytes[4] = 0x01;
            bytes[5] = command.hasCommunicationKey() ? (byte) command.getCommunicationKeyNumber() : 0x00;
            bytes[6] = (byte) ProtocolVersion.VERSION_3.getValue();

            System.arraycopy(publicKey, 0, bytes, headerLength, publicKey.length);

            // The CRC covers the whole array, including the two trailing bytes while they are
            // still zero.
            int crc = LockDevice.crc16(lastCrc, bytes);
            bytes[bytes.length - 2] = ByteConversions.lowByte(crc);
            bytes[bytes.length - 1] = ByteConversions.highByte(crc);

            pendingFrame = bytes;

            // Reads back the CRC just written. For example, trailing bytes 0x34, 0x12 give 0x1234.
            setCrcSeed(readLittleEndianShort(bytes));
            gatt.write(pendingFrame);
        } catch (IllegalStateException | IOException | GeneralSecurityException e) {
            Log.i(LOG_TAG, "Crypto failure");
            connection.failAuthAndDisconnect();
        }
    }

    private int getCrcSeed() {
        return this.crcSeed;
    }

    private void onAuthenticationTimeout() {
        Log.d(LOG_TAG, "No answer to authenticationRequest (onAuthenticationPassed) within 600ms");
        connection.failWithResult(LockResult.DEVICE_RESPONSE_ERROR);
    }

    private static byte[] decodeBase64(String str) {
        // java.util.Base64 exists only from API 26; older devices use the Android decoder.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            return Base64.getDecoder().decode(str);
        }
        return android.util.Base64.decode(str, android.util.Base64.DEFAULT);
    }

    private int readLittleEndianShort(byte[] frame) {
        int len = frame.length;
        // Little-endian: the last byte is the high half. For example, bytes 0x34, 0x12 give
        // 0x1234.
        return (ByteConversions.toUnsigned(frame[len - 1]) << 8) + ByteConversions.toUnsigned(frame[len - 2]);
    }

    private void sendFirstChunk() {
        sendChunk(partIndex);
    }

    private void sendNextChunk() {
        sendChunk(partIndex);
    }

    private void onKeyResultTimeout() {
        Log.e(LOG_TAG, "Error, no key result retrieved within 6000ms");
        // Reports straight to the listener instead of through failWithResult, then forces the
        // disconnect.
        connection.listener.onFailure(new OpenResult(LockResult.KEY_RESULT_ERROR));
        connection.forceDisconnect();
    }

    private void sendChunk(int index) {
        try {
            gatt.write(device.getFrame(index));
        } catch (Exception e) {
            connection.failAuthAndDisconnect();
        }
    }

    /**
     * Builds a chunk as [index, count, size data bytes, CRC low, CRC high], with the CRC seeded by
     * 0 over the first size+2 bytes. Data is read from offset chunkIndex*64, so size must not
     * exceed 64. Index and count are truncated to one byte each.
     */
    static byte[] createKeyChunk(byte[] data, int chunkIndex, int chunkCount, int size) {
        Log.d(LOG_TAG, "createKeyChunkV3 size=" + size + " partIndex=" + chunkIndex + " of " + chunkCount + " => start=" + (chunkIndex * 64));
        int crcLength = size + 2;
        int chunkLength = crcLength + 2;
        byte[] chunk = new byte[chunkLength];
        chunk[0] = (byte) chunkIndex;
        chunk[1] = (byte) chunkCount;
        System.arraycopy(data, chunkIndex * 64, chunk, 2, size);
        int crc16Range = LockDevice.crc16Range(0, chunk, 0, crcLength);
        chunk[chunkLength - 2] = ByteConversions.lowByte(crc16Range);
        chunk[chunkLength - 1] = ByteConversions.highByte(crc16Range);
        return chunk;
    }

    private void setKeyId(int keyId) {
        this.keyId = keyId;
    }

    private byte[] padKey(byte[] bytes) {
        // Pads with zeros to the next multiple of 16, as CBC without padding requires. For
        // example, 20 bytes become 32 and 32 stay 32; an empty payload stays empty.
        if (bytes.length % 16 == 0) {
            return bytes;
        } else {
            int newLen = bytes.length + (16 - (bytes.length % 16));
            Log.d(LOG_TAG, "padding key of " + bytes.length + " bytes to " + newLen);
            byte[] padded = new byte[newLen];
            System.arraycopy(bytes, 0, padded, 0, bytes.length);
            for (int i = bytes.length; i < newLen; i++) {
                padded[i] = 0;
            }
            return padded;
        }
    }

    private void sendKeyChunks(byte[] encryptedKey) {
        List<byte[]> frames = new ArrayList<>();
        // Ceiling division into 64-byte chunks. For example, 80 bytes give 2 chunks: 64 bytes (a
        // 68-byte frame) and 16 bytes (a 20-byte frame). An empty input gives no chunks.
        int chunkCount = encryptedKey.length / 64;
        if (encryptedKey.length % 64 != 0) {
            chunkCount++;
        }
        int remainder = encryptedKey.length % 64;
        for (int i = 0; i < chunkCount; i++) {
            int chunkSize = (i == chunkCount - 1 && remainder != 0) ? remainder : 64;
            frames.add(createKeyChunk(encryptedKey, i, chunkCount, chunkSize));
        }
        device.setFrames(frames);
    }
}

/*
 * Runs a secure-messaging channel. deriveKeys hashes a session seed into an encryption key and a
 * MAC key, and create also builds the IV from halves of the two nonces. The chain block starts as
 * that IV and its last eight bytes serve as a counter: encryptCommand and encryptResponse advance
 * it, pass the chain block followed by padded data to cbcEncrypt, and truncate the result to a
 * MAC. The state field records whether the last step was a command or a response, and nextStepFor
 * uses it to choose the counter step. wrapCommand builds cryptogram, expected-length and MAC tags,
 * verifyResponse recomputes the response MAC and checks the status word, and reset returns the
 * chain block to the IV.
 */
package app.crypto;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.commands.KekProtected;
import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.HashAlgorithm;
import com.assaabloy.seos.access.crypto.KeyDerivationResult;
import com.assaabloy.seos.access.crypto.SessionEstablishmentResult;
import com.assaabloy.seos.access.crypto.SymmetricKey;
import com.assaabloy.seos.access.crypto.SymmetricKeyBc;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.internal.util.ArrayUtils;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.assaabloy.seos.access.internal.util.HexUtils;
import com.assaabloy.seos.access.util.SeosException;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;

import org.bouncycastle.crypto.Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.digests.SHA256Digest;
import org.bouncycastle.crypto.paddings.BlockCipherPadding;
import org.bouncycastle.crypto.paddings.ISO7816d4Padding;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class SecureMessaging extends SecureChannelBase {
    private static final Logger LOG = LoggerFactory.getLogger(SecureMessaging.class);
    private static final byte[] PAD_FILL = HexUtils.toBytes("000000");
    private static final int BLOCK_SIZE = 16;
    /**
     * Width of the big-endian counter held in the last bytes of the chain block.
     */
    private static final int LONG_BYTES = 8;

    public static byte[] longToBytes(long v) {
        return ByteBuffer.allocate(LONG_BYTES).putLong(v).array();
    }

    public static long bytesToLong(byte[] data) {
        return ByteBuffer.wrap(data).getLong();
    }

    public enum ExchangeState {
        INITIALIZED,
        COMMAND,
        RESPONSE;

        /**
         * Enum.valueOf matches only the exact constant name and throws IllegalArgumentException
         * for any other string.
         */
        public static ExchangeState parse(String value) {
            return Enum.valueOf(ExchangeState.class, value);
        }
    }

    private final BlockCipherPadding padding = new ISO7816d4Padding();
    private final EncryptionAlgorithm algorithm;
    /**
     * initialVector is what reset copies back into chainBlock; both start from the same IV bytes.
     */
    private byte[] initialVector;
    private byte[] chainBlock;
    private ExchangeState state = ExchangeState.INITIALIZED;
    private SymmetricKeyPair keyPair;

    public SecureMessaging(EncryptionAlgorithm algorithm, SymmetricKey encKey, SymmetricKey macKey,
                           SymmetricKey keyPairEnc, SymmetricKey keyPairMac, byte[] iv) {
        super(encKey, macKey, true, new byte[algorithm.blockSize()]);
        this.algorithm = algorithm;
        this.initialVector = ArrayUtils.copy(iv);
        this.chainBlock = ArrayUtils.copy(iv);
        // A key pair is kept only when both keys are given; without one protectWithKek does
        // nothing until setKeyPair supplies a pair.
        if (keyPairEnc != null && keyPairMac != null) {
            this.keyPair = new SymmetricKeyPair(keyPairEnc, keyPairMac);
        }
    }

    private SecureMessaging(EncryptionAlgorithm algo, SymmetricKey enc, SymmetricKey mac, byte[] iv) {
        this(algo, enc, mac, null, null, iv);
    }

    public static SecureMessaging create(EncryptionAlgorithm algo, HashAlgorithm hash, SessionSeed seed) {
        KeyDerivationResult keys = deriveKeys(algo, hash, seed);
        // The nonces are passed as (second, first) and concatHalves writes its second argument
        // first, so the IV is the leading half-block of firstNonce followed by that of
        // secondNonce, for example 8 plus 8 bytes for a 16-byte block.
        byte[] iv = concatHalves(seed.secondNonce(), seed.firstNonce(), algo.blockSize());
        return new SecureMessaging(algo, keys.encryptionKey(), keys.macKey(), iv);
    }

    private byte[] pad(byte[] data) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(data, 0, data.length);
        // Padding is always added, and a length that is a multiple of the block gets a whole extra
        // block: with 16-byte blocks, 5 bytes gain 11, while 16 or 0 bytes gain 16.
        int padLen = algorithm.blockSize();
        if (data.length % padLen != 0) {
            padLen = padLen - data.length % padLen;
        }
        byte[] padding = new byte[padLen];
        // ISO 7816-4 padding writes 0x80 followed by zeros across the whole padding array.
        this.padding.addPadding(padding, 0);
        out.write(padding, 0, padLen);
        return out.toByteArray();
    }

    public static KeyDerivationResult deriveKeys(EncryptionAlgorithm algo, HashAlgorithm hash, SessionSeed seed) {
        FluentOutputStream keylet = new FluentOutputStream();
        int counter = 1;
        // Hash with an increasing counter until enough bytes for both keys are collected
        while (keylet.size() < algo.keySize() * 2) {
            FluentOutputStream fos = new FluentOutputStream();
            // Each round hashes PAD_FILL, the round counter as one byte, the first keySize/2 bytes
            // of each key part (copyOf zero-fills shorter parts), the algorithm id twice and both
            // nonces. With a 16-byte key, SHA-256 covers the 32 needed bytes in one round, while
            // SHA-1 needs two rounds giving 40 bytes, of which 8 are dropped.
            byte[] bytes = fos.write(PAD_FILL)
                .write((byte) counter)
                .write(Arrays.copyOf(seed.firstKeyPart(), algo.keySize() / 2))
                .write(Arrays.copyOf(seed.secondKeyPart(), algo.keySize() / 2))
                .write(algo.algorithmId())
                .write(algo.algorithmId())
                .write(seed.firstNonce())
                .write(seed.secondNonce())
                .toByteArray();
            Digest digest = createDigest(hash);
            digest.update(bytes, 0, bytes.length);
            byte[] hashed = new byte[digest.getDigestSize()];
            digest.doFinal(hashed, 0);
            keylet.write(hashed);
            counter++;
        }
        byte[] full = keylet.toByteArray();
        // The encryption key is the first keySize bytes and the MAC key the next keySize bytes.
        byte[] encBytes = Arrays.copyOfRange(full, 0, algo.keySize());
        byte[] macBytes = Arrays.copyOfRange(full, algo.keySize(), algo.keySize() * 2);
        return new KeyDerivationResult(new SymmetricKeyBc(algo, encBytes), new SymmetricKeyBc(algo, macBytes));
    }

    private boolean hasKeyPair() {
        return keyPair != null;
    }

    public static Digest createDigest(HashAlgorithm hash) {
        // Only SHA-1 and SHA-256 are handled; any other value raises SeosException.
        switch (hash) {
            case SHA_1:
                return new SHA1Digest();
            case SHA_256:
                return new SHA256Digest();
            default:
                throw new SeosException("Hash algorithm not supported: " + hash);
        }
    }

    public static byte[] concatHalves(byte[] a, byte[] b, int size) {
        FluentOutputStream fos = new FluentOutputStream();
        // Each input is cut or zero-extended to size/2 bytes by copyOf.
        int halfSize = size / 2;
        return fos.write(Arrays.copyOf(b, halfSize))
            .write(Arrays.copyOf(a, halfSize))
            .toByteArray();
    }

    /**
     * Keeps command counters at odd offsets and response counters at even offsets from the IV
     * counter. From INITIALIZED a command steps 1 and a response 2, a switch between command and
     * response steps 1, and a repeat of the same kind steps 2, so two commands in a row move the
     * counter from +1 to +3.
     */
    public final int nextStepFor(ExchangeState nextState) {
        if (nextState == ExchangeState.INITIALIZED) {
            throw new IllegalArgumentException("Can't go to INITIALIZED state");
        }
        if (state == ExchangeState.INITIALIZED) {
            if (nextState == ExchangeState.RESPONSE) {
                return 2;
            }
            return 1;
        }
        if (state == nextState) {
            return 2;
        }
        return 1;
    }

    @Override
    public final SessionEstablishmentResult getSessionEstablishmentResult() {
        // The key-pair slots of the result are null when no pair was set.
        return new SessionEstablishmentResult(algorithm,
            new KeyDerivationResult(
                getEncryptionKey(),
                getMacKey(),
                keyPair != null ? keyPair.encryptionKey() : null,
                keyPair != null ? keyPair.macKey() : null
            ),
            initialVector);
    }

    @Override
    public final void verifyResponse(TagList responseTags, StatusWord sw) {
        // The MAC is recomputed over every response tag except the MAC itself. encryptResponse
        // advances the counter and sets the RESPONSE state, so verifying the same response twice
        // would use a different counter value.
        byte[] macValue = responseTags.get(TagList.TagType.MAC).value();
        byte[] encoded = responseTags.encodeWithoutMac();
        byte[] result = encryptResponse(encoded);
        CryptoUtils.verifyMac(result, macValue);
        // A response with no secured status-word tag, or one that differs from the plain sw, fails
        // even when the MAC matched.
        StatusWord secWord = null;
        TagEntry swEntry = responseTags.get(TagList.TagType.STATUS_WORD);
        if (swEntry != null) {
            secWord = StatusWord.parse(swEntry.value());
        }
        if (secWord == null || !secWord.equals(sw)) {
            throw new SeosException("Secured status word does not match plain SW, secured: " + (secWord != null ? secWord.toHexString() : "null") + ", plain: " + sw.toHexString());
        }
    }

    @Override
    public final byte[] encryptResponse(byte[] dataOut) {
        // The counter moves before the chain block is copied, so the MAC covers the new counter
        // value.
        advanceCounter(nextStepFor(ExchangeState.RESPONSE));
        state = ExchangeState.RESPONSE;
        byte[] block = new FluentOutputStream().write(chainBlock)
            .write(pad(dataOut))
            .toByteArray();
        byte[] cbcEncryptRes = cbcEncrypt(block);
        return CryptoUtils.truncateToMacLength(cbcEncryptRes);
    }

    public final ExchangeState getState() {
        return state;
    }

    @Override
    public final void reset() {
        // Restores the counter to its IV value and the state to INITIALIZED, so the next step
        // follows the first-step rule in nextStepFor.
        chainBlock = ArrayUtils.copy(initialVector);
        state = ExchangeState.INITIALIZED;
    }

    public final void setState(ExchangeState newState) {
        // Setting the state directly changes the counter step the next command or response takes
        // through nextStepFor.
        state = newState;
    }

    @Override
    public final TagList wrapCommand(ApduCommand command, byte[] payload, Byte lastByte) {
        byte[] encData = encryptData(payload);
        TagEntry tag1 = TagEntry.of(TagList.TagType.CRYPTOGRAM, encData);
        TagEntry tag2 = TagEntry.empty(TagList.TagType.LENGTH_EXPECTED);

        // The MAC input is the encoded cryptogram tag and the empty expected-length tag;
        // encryptCommand then pads the command header and this block separately.
        byte[] macBytesIn = new FluentOutputStream()
            .write(tag1.encoded())
            .write(tag2.encoded())
            .toByteArray();
        byte[] macBytes = encryptCommand(command.getHeader(), macBytesIn);

        TagEntry tag3 = new TagEntry(TagList.TagType.MAC, macBytes);
        HexUtils.toHex(payload);
        return new TagList(tag1, tag2, tag3);
    }

    // The last eight bytes of the chain block hold a big-endian counter
    public final void advanceCounter(int step) {
        // The chain block must be at least eight bytes long. The counter is read as a signed long
        // and wraps on overflow like any Java long addition; for example, a block ending in 00…01
        // stepped by 2 ends in 00…03.
        int counterStart = chainBlock.length - LONG_BYTES;
        byte[] counterBytes = Arrays.copyOfRange(chainBlock, counterStart, counterStart + LONG_BYTES);
        long counterValue = bytesToLong(counterBytes) + step;
        byte[] updated = longToBytes(counterValue);
        System.arraycopy(updated, 0, chainBlock, counterStart, updated.length);
    }

    @Override
    public final void setKeyPair(SymmetricKeyPair kp) {
        // A null pair is ignored, so any pair already held stays in place.
        if (kp != null) {
            keyPair = kp;
        }
    }

    @Override
    public final byte[] encryptCommand(byte[] header, byte[] data) {
        // Header and data are padded separately, so each starts on a block boundary after the
        // chain block and the MAC covers the advanced counter.
        advanceCounter(nextStepFor(ExchangeState.COMMAND));
        state = ExchangeState.COMMAND;
        byte[] input = new FluentOutputStream().write(chainBlock)
            .write(pad(header))
            .write(pad(data))
            .toByteArray();
        byte[] encrypted = cbcEncrypt(input);
        return CryptoUtils.truncateToMacLength(encrypted);
    }

    public final byte[] getChainBlock() {
        return ArrayUtils.copy(chainBlock);
    }

    @Override
    public final void protectWithKek(KekProtected kekProtected) {
        if (hasKeyPair()) {
            kekProtected.protect(keyPair);
        }
    }

    public final void setChainBlock(byte[] newBlock) {
        this.chainBlock = ArrayUtils.copy(newBlock);
    }
}

package app.crypto;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.auth.GenesisPrivacyKeyset;
import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.HashAlgorithm;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.domain.DataObject;
import com.assaabloy.seos.access.domain.SeosTag;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.assaabloy.seos.access.util.SeosConstants;
import com.assaabloy.seos.access.util.SeosException;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Stand-in for the Seos applet that SeosFileSystemHandler installs (initialize is its install entry), which the first
 * commit does not hold and whose code can't be worked out beyond the commands the SDK sends. It answers SELECT with the
 * algorithms of the default keyset (AES-128, SHA-256), mutual authentication (00 87) with the default keyset
 * (enc 00..0F, mac 10..1F), GET DATA (00 CB 3F FF) of its data objects under secure messaging, PUT DATA (00 DB 3F FF)
 * of one data object in the clear, list ADF (80 A6: it holds no ADF) and clear / initialise file system (80 E4 / 80 E0).
 * Its data objects live in the file-system applet's page 1, so they are saved and restored with the secure element.
 */
public final class SeosApplet extends EngineBase {
    private static final byte[] SELECT_ANSWER = {(byte) 0xCD, 0x02, 0x09, 0x07};
    private static final byte[] CARD_KEY_PART = {(byte) 0xA0, (byte) 0xA1, (byte) 0xA2, (byte) 0xA3, (byte) 0xA4,
            (byte) 0xA5, (byte) 0xA6, (byte) 0xA7, (byte) 0xA8, (byte) 0xA9, (byte) 0xAA, (byte) 0xAB, (byte) 0xAC,
            (byte) 0xAD, (byte) 0xAE, (byte) 0xAF};
    private static final StatusWord SECURITY_NOT_SATISFIED = new StatusWord(0x6982);
    private static final short STORE_PAGE = 1;
    private static final int BLOCK = 16;

    private final SymmetricKeyPair keys = new GenesisPrivacyKeyset().keys();
    private final Map<Integer, byte[]> objects = new LinkedHashMap<>();
    private byte[] cardNonce;
    private SecureSessionHandler messaging;

    private SeosApplet() {
        load();
    }

    /** Installs the applet under the AID the runtime is installing; the install data is not read. */
    public static void initialize(byte[] data, short offset, byte length) {
        new SeosApplet().finish();
    }

    /** Commands reach the applet through answer. */
    @Override
    public void setParameters(ApduBuffer apdu) {
    }

    byte[] answer(byte[] apdu) {
        ApduCommand command = ApduCommand.parse(apdu);
        switch (command.getIns()) {
            case 0xA4:
                messaging = null;
                return ok(SELECT_ANSWER);
            case 0x87:
                return authenticate(command.getData());
            case 0xCB:
                return getData(command);
            case 0xDB:
                put(TlvContainer.readEntries(command.getData()).get(0));
                save();
                return ok(new byte[0]);
            case 0xA6:
                return ok(new byte[0]);
            case 0xE4:
                objects.clear();
                save();
                return ok(new byte[0]);
            case 0xE0:
                return ok(new byte[0]);
            default:
                return new StatusWord(0x6D00).toBytes();
        }
    }

    private byte[] authenticate(byte[] template) {
        AuthTemplate request = AuthTemplate.parse(template);
        if (request.hasTag(AuthTemplate.CHALLENGE_TAG)) {
            cardNonce = SecureChannelCrypto.createShortChallenge(false);
            return ok(new AuthTemplate(AuthTemplate.CHALLENGE_TAG, cardNonce).toBytes());
        }
        byte[] plain;
        try {
            plain = SecureChannelCrypto.decryptResponse(template, keys);
        } catch (SeosException e) {
            return SECURITY_NOT_SATISFIED.toBytes();
        }
        byte[] hostNonce = Arrays.copyOf(plain, 8);
        if (cardNonce == null || !Arrays.equals(cardNonce, Arrays.copyOfRange(plain, 8, 16))) {
            return SECURITY_NOT_SATISFIED.toBytes();
        }
        messaging = SessionStateFactory.create(EncryptionAlgorithm.AES_128, HashAlgorithm.SHA_256,
                new SessionSeed(hostNonce, cardNonce, Arrays.copyOfRange(plain, 16, 32), CARD_KEY_PART));
        return ok(SecureChannelCrypto.buildCryptogram(keys, cardNonce, hostNonce, CARD_KEY_PART).toBytes());
    }

    private byte[] getData(ApduCommand command) {
        if (messaging == null) {
            return SECURITY_NOT_SATISFIED.toBytes();
        }
        TagList tags = TagList.parse(command.getData());
        CryptoUtils.verifyMac(messaging.encryptCommand(command.getHeader(), tags.encodeWithoutMac()),
                tags.get(TagList.TagType.MAC).value());
        byte[] request = messaging.decryptData(tags.get(TagList.TagType.CRYPTOGRAM).value());
        byte[] reply = new byte[0];
        if (request.length == 4 && request[0] == 0x5C) {
            int tag = ((request[2] & 0xFF) << 8) | (request[3] & 0xFF);
            if (objects.containsKey(tag)) {
                reply = new DataObject(new SeosTag(tag), objects.get(tag)).toBytes();
            }
        }
        TagList answer = new TagList(TagEntry.of(TagList.TagType.CRYPTOGRAM, messaging.encryptData(reply)),
                TagEntry.of(TagList.TagType.STATUS_WORD, StatusWord.NO_ERROR.toBytes()));
        answer.add(TagEntry.of(TagList.TagType.MAC, messaging.encryptResponse(answer.encode())));
        return ok(answer.encode());
    }

    private static byte[] ok(byte[] data) {
        return new FluentOutputStream().write(data).write(StatusWord.NO_ERROR.toBytes()).toByteArray();
    }

    private static PageBuffer store() {
        byte[] aid = SeosConstants.getSeosFileSystemAppletAid();
        EngineBase applet = CipherOps.instance().getState(new AppletId(aid, (short) 0, (byte) aid.length));
        return applet instanceof PageBuffer ? (PageBuffer) applet : null;
    }

    private void put(TlvContainer.Entry object) {
        objects.put(object.seosTag().tag(), object.seosData());
    }

    /** Page 1 holds: total length (2 bytes), then each object as a TLV, in whole blocks. */
    private void save() {
        PageBuffer store = store();
        if (store == null) {
            return;
        }
        FluentOutputStream body = new FluentOutputStream();
        for (Map.Entry<Integer, byte[]> object : objects.entrySet()) {
            body.write(new DataObject(new SeosTag(object.getKey()), object.getValue()).toBytes());
        }
        byte[] region = new byte[((body.size() + 2) / BLOCK + 1) * BLOCK];
        System.arraycopy(body.toByteArray(), 0, region, BufferUtil.writeShort(region, (short) 0, (short) body.size()), body.size());
        store.writeHash(region, (short) 0, STORE_PAGE, (short) 0, (short) region.length);
        store.encryptData(STORE_PAGE, (short) 0, (short) region.length);
    }

    private void load() {
        PageBuffer store = store();
        if (store == null || store.allocatePage() <= STORE_PAGE) {
            return;
        }
        byte[] head = new byte[BLOCK];
        store.receive(STORE_PAGE, (short) 0, head, (short) 0, (short) BLOCK);
        int length = BufferUtil.readShort(head, (short) 0) & 0xFFFF;
        int regionLength = ((length + 2) / BLOCK + 1) * BLOCK;
        if (length == 0 || regionLength > Short.MAX_VALUE) {
            return;
        }
        byte[] region = new byte[regionLength];
        store.receive(STORE_PAGE, (short) 0, region, (short) 0, (short) regionLength);
        TlvContainer.readEntries(Arrays.copyOfRange(region, 2, 2 + length)).forEach(this::put);
    }
}

package com.assaabloy.seos.access;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.crypto.AuthTemplate;
import app.crypto.CryptoUtils;
import app.crypto.SecureChannelCrypto;
import app.crypto.SecureSessionHandler;
import app.crypto.SessionSeed;
import app.crypto.SessionStateFactory;
import app.crypto.TagEntry;
import app.crypto.TagList;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.auth.DisabledPrivacyKeyset;
import com.assaabloy.seos.access.auth.GenesisPrivacyKeyset;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.commands.Commands;
import com.assaabloy.seos.access.commands.SeosObjects;
import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.HashAlgorithm;
import com.assaabloy.seos.access.crypto.SymmetricKeyBc;
import com.assaabloy.seos.access.crypto.SymmetricKeyPair;
import com.assaabloy.seos.access.domain.DataObject;
import com.assaabloy.seos.access.domain.KeyNumber;
import com.assaabloy.seos.access.domain.Metadata;
import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.domain.SeosTag;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.assaabloy.seos.access.internal.util.HexUtils;
import com.assaabloy.seos.access.util.SeosException;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class SeosSessionTest {
    private static final Oid ADF = new Oid(HexUtils.toBytes("2B06010401"));

    /** The applet's side of selection, authentication and secure messaging, written from the same classes. */
    private static final class Card {
        final List<ApduCommand> received = new ArrayList<>();
        SymmetricKeyPair keys = new GenesisPrivacyKeyset().keys();
        boolean tamperMac;
        SecureSessionHandler messaging;

        ApduResult answer(ApduCommand command) {
            received.add(command);
            switch (command.getIns()) {
                case 0xA4:
                    return ok(HexUtils.toBytes("CD020907"));
                case 0xA5:
                    return ok(command.getData());
                case 0x87:
                    return authenticate(command.getData());
                case 0xA6:
                    return ok(HexUtils.toBytes("610A" + HexUtils.toHex(ADF.toBytes()) + "500141" + "5301AA"));
                case 0xCB:
                    return getData(command);
                default:
                    return new ApduResult(HexUtils.toBytes("6D00"));
            }
        }

        ApduResult authenticate(byte[] template) {
            byte[] cardNonce = HexUtils.toBytes("0102030405060708");
            byte[] cardKeyPart = HexUtils.toBytes("A0A1A2A3A4A5A6A7A8A9AAABACADAEAF");
            AuthTemplate request = AuthTemplate.parse(template);
            if (request.hasTag(AuthTemplate.CHALLENGE_TAG)) {
                return ok(new AuthTemplate(AuthTemplate.CHALLENGE_TAG, cardNonce).toBytes());
            }
            byte[] plain;
            try {
                plain = SecureChannelCrypto.decryptResponse(template, keys);
            } catch (SeosException e) {
                return new ApduResult(HexUtils.toBytes("6300"));
            }
            byte[] hostNonce = Arrays.copyOf(plain, 8);
            assertArrayEquals(cardNonce, Arrays.copyOfRange(plain, 8, 16));
            messaging = SessionStateFactory.create(EncryptionAlgorithm.AES_128, HashAlgorithm.SHA_256,
                    new SessionSeed(hostNonce, cardNonce, Arrays.copyOfRange(plain, 16, 32), cardKeyPart));
            return ok(SecureChannelCrypto.buildCryptogram(keys, cardNonce, hostNonce, cardKeyPart).toBytes());
        }

        ApduResult getData(ApduCommand command) {
            TagList tags = TagList.parse(command.getData());
            CryptoUtils.verifyMac(messaging.encryptCommand(command.getHeader(), tags.encodeWithoutMac()),
                    tags.get(TagList.TagType.MAC).value());
            byte[] request = messaging.decryptData(tags.get(TagList.TagType.CRYPTOGRAM).value());
            byte[] reply = new byte[0];
            if (Arrays.equals(request, HexUtils.toBytes("5C02FF21"))) {
                reply = new DataObject(new SeosTag(0xFF21), HexUtils.toBytes("0102")).toBytes();
            } else if (Arrays.equals(request, HexUtils.toBytes("5C02FF20"))) {
                reply = new DataObject(new SeosTag(0xFF20), HexUtils.toBytes("3039")).toBytes();
            }
            TagList answer = new TagList(TagEntry.of(TagList.TagType.CRYPTOGRAM, messaging.encryptData(reply)),
                    TagEntry.of(TagList.TagType.STATUS_WORD, StatusWord.NO_ERROR.toBytes()));
            byte[] mac = messaging.encryptResponse(answer.encode());
            mac[0] ^= tamperMac ? 1 : 0;
            answer.add(TagEntry.of(TagList.TagType.MAC, mac));
            return ok(answer.encode());
        }

        static ApduResult ok(byte[] data) {
            return new ApduResult(new FluentOutputStream().write(data).write(StatusWord.NO_ERROR.toBytes()).toByteArray());
        }

        SecureElementConnection connection() {
            return (SecureElementConnection) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[]{SecureElementConnection.class}, (proxy, method, args) -> {
                        if (!method.getName().equals("send")) {
                            throw new UnsupportedOperationException(method.getName());
                        }
                        return answer((ApduCommand) args[0]);
                    });
        }
    }

    private static SessionParameters genesis() {
        return new SessionParameters.Builder().setSelection(Select.selectEmptySeos())
                .setPrivacyKeyset(new GenesisPrivacyKeyset()).build();
    }

    @Test
    public void genesisSessionReadsObjectsThroughSecureMessaging() throws SessionException {
        Card card = new Card();
        Session session = new SeosConnection(card.connection()).establishSession(genesis());
        assertEquals(HashAlgorithm.SHA_256, session.selectionResult().hashAlgorithm());

        CommandResult<?> counter = session.execute(Commands.getSeosObject(SeosObjects.OTP_COUNTER_VALUE));
        assertEquals(CommandResult.Status.SUCCESS, counter.status());
        assertEquals(0x0102L, ((com.assaabloy.seos.access.domain.OtpCounter) counter.responseData()).counter());
        assertEquals("012345", session.execute(Commands.getSeosObject(SeosObjects.OTP_VALUE)).responseData().formatted());
        CommandResult<DataObject> absent = session.execute(Commands.getSeosObject(SeosObjects.dataObject(new SeosTag(0xFF01))));
        assertFalse(absent.hasResponseData());
        assertEquals(0x0C, card.received.get(3).getCla());

        session.close();
        assertFalse(session.isOpen());
    }

    @Test
    public void tamperedResponseMacOrWrongKeysAreRefused() throws SessionException {
        Card card = new Card();
        Session session = new SeosConnection(card.connection()).establishSession(genesis());
        card.tamperMac = true;
        try {
            session.execute(Commands.getSeosObject(SeosObjects.OTP_VALUE));
            fail("tampered MAC accepted");
        } catch (SeosException expected) {
            // refused
        }

        Card other = new Card();
        byte[] key = new byte[16];
        other.keys = new SymmetricKeyPair(new SymmetricKeyBc(EncryptionAlgorithm.AES_128, key), new SymmetricKeyBc(EncryptionAlgorithm.AES_128, key));
        try {
            new SeosConnection(other.connection()).establishSession(genesis());
            fail("session opened with other keys");
        } catch (SessionException expected) {
            // refused
        }
    }

    @Test
    public void disabledKeysetSelectsAdfAndListsInTheClear() throws SessionException {
        Card card = new Card();
        Session session = new SeosConnection(card.connection()).establishSession(new SessionParameters.Builder()
                .setSelection(Select.extendedSelectAdf(ADF)).setPrivacyKeyset(new DisabledPrivacyKeyset(KeyNumber.KEY_0)).build());
        assertEquals(ADF, session.selectionResult().oid());

        Map<Oid, Metadata> adfs = session.execute(Commands.listAdf(true, false)).responseData();
        assertEquals("80A6010000", card.received.get(1).toString());
        assertEquals("A", adfs.get(ADF).label());
        assertEquals(1, adfs.size());
    }

    @Test
    public void offlineScriptStopsAfterTheFirstFailure() throws Exception {
        Card card = new Card();
        List<ApduResult> results = new SeosOfflineScriptExecutor(card.connection()).execute(Arrays.asList(
                ApduCommand.parseHexString("00A4040000"), ApduCommand.parseHexString("00FF0000"), ApduCommand.parseHexString("00A4040000")));
        assertEquals(2, results.size());
        assertTrue(results.get(0).isValidStatus());
        assertEquals("6D00", results.get(1).status().toHexString());
    }
}

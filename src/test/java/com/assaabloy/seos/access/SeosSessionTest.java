/*
 * Opens Seos sessions through SeosConnection over a SecureElementConnection proxy. The proxy logs
 * each command in received and hands it to a card function: either the AppletManager runtime with
 * a Seos applet installed, or clearCard, which answers selection, echoes A5 and lists one ADF in
 * the clear. The tests read OTP objects under the Genesis keyset with secure messaging and check
 * that a changed response MAC or other keys are refused. They also select and list an ADF with a
 * disabled keyset and run an offline script that stops at its first failure.
 */
package com.assaabloy.seos.access;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import app.crypto.AppletManager;
import app.crypto.ApduRequest;
import app.crypto.SeosFileSystemHandler;

import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.auth.DisabledPrivacyKeyset;
import com.assaabloy.seos.access.auth.GenesisPrivacyKeyset;
import com.assaabloy.seos.access.auth.PrivacyKeyset;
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
import com.assaabloy.seos.access.internal.util.HexUtils;
import com.assaabloy.seos.access.util.SeosConstants;
import com.assaabloy.seos.access.util.SeosException;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.junit.After;
import org.junit.Test;

public class SeosSessionTest {
    private static final Oid ADF = new Oid(HexUtils.toBytes("2B06010401"));
    /**
     * Commands in the order sent. Tests index into this list, so a change in how many commands
     * session setup sends shifts those indexes.
     */
    private final List<ApduCommand> received = new ArrayList<>();

    @After
    public void powerOff() {
        // Runs after each test and shuts down the card runtime set up by seosApplet.
        new AppletManager().shutdown();
    }

    /** The card runtime with the Seos applet stand-in installed and selected, holding the OTP counter and value. */
    private static Function<ApduCommand, ApduResult> seosApplet() {
        AppletManager manager = new AppletManager();
        byte[] aid = SeosConstants.getSeosAppletAid();
        // Creates the applet under the Seos AID with a StepWriterA file system handler and looks
        // it up.
        manager.lookupApplet(manager.createApplet(manager.createFromData(aid, (short) 0, (byte) aid.length),
                new SeosFileSystemHandler.StepWriterA(), new byte[0], (short) 0, (byte) 0));
        // Each command goes to selectApplet as raw bytes; the reply bytes, status word included,
        // become the ApduResult.
        Function<ApduCommand, ApduResult> applet = command -> new ApduResult(manager.selectApplet(new ApduRequest(command.toBytes())).getData());
        // Two PUT DATA (INS DB) commands store FF21 = 0102, read back as OTP counter 0x0102, and
        // FF20 = 3039, which the first test expects formatted as 012345.
        applet.apply(ApduCommand.parseHexString("00DB3FFF05FF21020102"));
        applet.apply(ApduCommand.parseHexString("00DB3FFF05FF20023039"));
        return applet;
    }

    /** A card that answers selection and the ADF listing in the clear, and nothing else. */
    private static ApduResult clearCard(ApduCommand command) {
        // Dispatches on INS: A4 gets a fixed selection reply, A5 gets its own data back, A6 gets
        // the ADF listing, and any other instruction gets 6D00 (instruction not supported).
        switch (command.getIns()) {
            case 0xA4:
                return new ApduResult(HexUtils.toBytes("CD020907" + "9000"));
            case 0xA5:
                return new ApduResult(HexUtils.toBytes(HexUtils.toHex(command.getData()) + "9000"));
            case 0xA6:
                // The listing is a 61 template of 10 bytes holding the ADF OID and tag 50 with 41,
                // the label A; 5301AA follows outside the template.
                return new ApduResult(HexUtils.toBytes("610A" + HexUtils.toHex(ADF.toBytes()) + "500141" + "5301AA" + "9000"));
            default:
                return new ApduResult(HexUtils.toBytes("6D00"));
        }
    }

    /** The card's connection; it keeps the commands sent. */
    private SecureElementConnection connection(Function<ApduCommand, ApduResult> card) {
        return (SecureElementConnection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{SecureElementConnection.class}, (proxy, method, args) -> {
                    // Only send is served; any other method throws, so an unexpected call on the
                    // connection fails the test.
                    if (!method.getName().equals("send")) {
                        throw new UnsupportedOperationException(method.getName());
                    }
                    received.add((ApduCommand) args[0]);
                    return card.apply((ApduCommand) args[0]);
                });
    }

    private static SessionParameters genesis() {
        // Selects the empty Seos applet and authenticates with the Genesis privacy keyset.
        return new SessionParameters.Builder().setSelection(Select.selectEmptySeos())
                .setPrivacyKeyset(new GenesisPrivacyKeyset()).build();
    }

    @Test
    public void genesisSessionReadsObjectsThroughSecureMessaging() throws SessionException {
        Session session = new SeosConnection(connection(seosApplet())).establishSession(genesis());
        // Session setup against the applet must settle on SHA-256.
        assertEquals(HashAlgorithm.SHA_256, session.selectionResult().hashAlgorithm());

        CommandResult<?> counter = session.execute(Commands.getSeosObject(SeosObjects.OTP_COUNTER_VALUE));
        assertEquals(CommandResult.Status.SUCCESS, counter.status());
        assertEquals(0x0102L, ((com.assaabloy.seos.access.domain.OtpCounter) counter.responseData()).counter());
        assertEquals("012345", session.execute(Commands.getSeosObject(SeosObjects.OTP_VALUE)).responseData().formatted());
        // FF01 was never stored, so the call returns without response data instead of throwing.
        CommandResult<DataObject> absent = session.execute(Commands.getSeosObject(SeosObjects.dataObject(new SeosTag(0xFF01))));
        assertFalse(absent.hasResponseData());
        // The fourth command sent uses CLA 0C, the ISO 7816 class byte that marks secure
        // messaging.
        assertEquals(0x0C, received.get(3).getCla());

        session.close();
        assertFalse(session.isOpen());
    }

    @Test
    public void tamperedResponseMacOrWrongKeysAreRefused() throws SessionException {
        Function<ApduCommand, ApduResult> applet = seosApplet();
        // An array so the lambda can read a flag that flips only after setup, which therefore sees
        // unchanged responses.
        boolean[] tamperMac = {false};
        Session session = new SeosConnection(connection(command -> {
            byte[] response = applet.apply(command).toBytes();
            // Flips the low bit of the byte just before the two status bytes, which the test
            // treats as part of the response MAC.
            response[response.length - 3] ^= tamperMac[0] ? 1 : 0;
            return new ApduResult(response);
        })).establishSession(genesis());
        tamperMac[0] = true;
        try {
            session.execute(Commands.getSeosObject(SeosObjects.OTP_VALUE));
            fail("tampered MAC accepted");
        } catch (SeosException expected) {
            // refused
        }

        // A keyset under KEY_0 whose key pair differs from the applet's; establishSession must
        // throw SessionException rather than return a session.
        byte[] key = new byte[16];
        SymmetricKeyPair other = new SymmetricKeyPair(new SymmetricKeyBc(EncryptionAlgorithm.AES_128, key), new SymmetricKeyBc(EncryptionAlgorithm.AES_128, key));
        PrivacyKeyset otherKeys = new PrivacyKeyset() {
            @Override
            public KeyNumber keyNumber() {
                return KeyNumber.KEY_0;
            }

            @Override
            public SymmetricKeyPair keys() {
                return other;
            }
        };
        try {
            new SeosConnection(connection(applet)).establishSession(new SessionParameters.Builder()
                    .setSelection(Select.selectEmptySeos()).setPrivacyKeyset(otherKeys).build());
            fail("session opened with other keys");
        } catch (SessionException expected) {
            // refused
        }
    }

    @Test
    public void disabledKeysetSelectsAdfAndListsInTheClear() throws SessionException {
        // Extended select of the ADF with privacy disabled, so no keys are used and clearCard's
        // plain answers are accepted.
        Session session = new SeosConnection(connection(SeosSessionTest::clearCard)).establishSession(new SessionParameters.Builder()
                .setSelection(Select.extendedSelectAdf(ADF)).setPrivacyKeyset(new DisabledPrivacyKeyset(KeyNumber.KEY_0)).build());
        assertEquals(ADF, session.selectionResult().oid());

        Map<Oid, Metadata> adfs = session.execute(Commands.listAdf(true, false)).responseData();
        // The listing comes straight after the selection, at index 1, as CLA 80, INS A6, P1 01, Le
        // 00.
        assertEquals("80A6010000", received.get(1).toString());
        assertEquals("A", adfs.get(ADF).label());
        // The 5301AA after the template adds no entry; the map holds only the ADF.
        assertEquals(1, adfs.size());
    }

    @Test
    public void offlineScriptStopsAfterTheFirstFailure() throws Exception {
        // clearCard answers the second command (INS FF) with 6D00; the executor returns results up
        // to and including that failure and none for the third.
        List<ApduResult> results = new SeosOfflineScriptExecutor(connection(SeosSessionTest::clearCard)).execute(Arrays.asList(
                ApduCommand.parseHexString("00A4040000"), ApduCommand.parseHexString("00FF0000"), ApduCommand.parseHexString("00A4040000")));
        assertEquals(2, results.size());
        assertTrue(results.get(0).isValidStatus());
        assertEquals("6D00", results.get(1).status().toHexString());
    }
}

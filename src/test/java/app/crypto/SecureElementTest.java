/*
 * Tests exercise the software secure element from several sides: a connection built over a session
 * store and file-system handler, the applet manager that installs the Seos applet and routes APDUs
 * to it, the session manager that opens and closes a card connection around session setup, and the
 * APDU buffer's length accounting. Two tests reach the applet manager or a scripted card through a
 * dynamic proxy implementing SecureElementConnection, so the Seos library's own session code
 * drives them. After every test, shutdown is called on a new AppletManager.
 */
package app.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.assaabloy.mobilekeys.api.internal.InternalErrorCode;
import com.assaabloy.mobilekeys.api.internal.util.ApiException;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnection;
import com.assaabloy.mobilekeys.api.secureelement.SecureElementConnectionException;
import com.assaabloy.seos.access.SeosConnection;
import com.assaabloy.seos.access.Select;
import com.assaabloy.seos.access.Session;
import com.assaabloy.seos.access.SessionException;
import com.assaabloy.seos.access.SessionParameters;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.auth.GenesisPrivacyKeyset;
import com.assaabloy.seos.access.commands.CommandResult;
import com.assaabloy.seos.access.commands.Commands;
import com.assaabloy.seos.access.commands.SeosObjects;
import com.assaabloy.seos.access.domain.OtpCounter;
import com.assaabloy.seos.access.internal.util.HexUtils;
import com.assaabloy.seos.access.util.SeosConstants;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Test;

public class SecureElementTest {
    /**
     * The Seos applet AID is used both to build the applet id for installation and to request a
     * reader session.
     */
    private static final byte[] SEOS_AID = SeosConstants.getSeosAppletAid();

    @After
    public void powerOff() {
        // JUnit runs @After methods whether the test passed or failed, so this shutdown happens
        // after every test.
        new AppletManager().shutdown();
    }

    @Test
    public void closedConnectionRefusesCommandsAndRemovingTheVaultWipesItAndTellsListeners() throws Exception {
        // The store gets one 512-byte chunk before the connection is built, so removeVault later
        // has stored data to wipe.
        SessionStore store = new SessionStore();
        store.flushChunks(new byte[][]{new byte[512]});
        // The connection is never opened, so send must fail with API_SESSION_CLOSED and close must
        // throw IllegalStateException.
        SoftwareSecureElementConnection connection = new SoftwareSecureElementConnection(new SeosFileSystemHandler(new AppletManager(), new KeyDerivation()), store);
        try {
            // The command's content does not matter; only the closed-session error code is
            // checked.
            connection.send(ApduCommand.parseHexString("00CB3FFF00"));
            fail("closed connection answered");
        } catch (ApiException e) {
            assertEquals(InternalErrorCode.API_SESSION_CLOSED, e.getErrorCode());
        }
        try {
            connection.close();
            fail("closed twice");
        } catch (IllegalStateException expected) {
            // not open
        }
        // Counts listener calls; removing the vault must notify exactly once.
        AtomicInteger changes = new AtomicInteger();
        connection.registerListener(changes::incrementAndGet);
        // removeVault reports success with true, and afterwards the store's state holds no keys.
        assertTrue(connection.removeVault());
        assertEquals(1, changes.get());
        assertFalse(store.readState().hasKeys());
    }

    @Test
    public void appletManagerInstallsTheSeosAppletAndASessionRunsThroughIt() throws Exception {
        AppletManager manager = new AppletManager();
        // The id covers the whole AID array: offset 0 and a length equal to the AID's length, cast
        // to byte.
        AppletId seos = manager.createFromData(SEOS_AID, (short) 0, (byte) SEOS_AID.length);
        try {
            // Installing with a null installer must fail with status 1 before the real install
            // below.
            manager.createApplet(seos, null, new byte[0], (short) 0, (byte) 0);
            fail("installed without an installer");
        } catch (StatusException e) {
            assertEquals(1, e.getStatus());
        }
        // With StepWriterA as installer the applet installs, and its lookup data parses as an APDU
        // result with status 9000.
        manager.createApplet(seos, new SeosFileSystemHandler.StepWriterA(), new byte[0], (short) 0, (byte) 0);
        assertEquals("9000", HexUtils.toHex(new ApduResult(manager.lookupApplet(seos).getData()).status().toBytes()));
        // Instruction byte FF gets 6D00, which ISO 7816 defines as instruction not supported.
        assertEquals("6D00", send(manager, "00FF000000").status().toHexString());
        // The DB command carries five data bytes; its last two, 0102, are the counter value
        // asserted at the end of the test.
        assertTrue(send(manager, "00DB3FFF05FF21020102").isValidStatus());

        // The proxy answers every method by sending its first argument, cast to ApduCommand, to
        // the applet manager, so it only serves calls whose first argument is an APDU command.
        SecureElementConnection connection = (SecureElementConnection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{SecureElementConnection.class},
                (proxy, method, args) -> new ApduResult(manager.selectApplet(new ApduRequest(((ApduCommand) args[0]).toBytes())).getData()));
        // Session setup selects the empty Seos applet and authenticates with the Genesis privacy
        // keyset, all through the proxy above.
        Session session = new SeosConnection(connection).establishSession(new SessionParameters.Builder()
                .setSelection(Select.selectEmptySeos()).setPrivacyKeyset(new GenesisPrivacyKeyset()).build());
        CommandResult<?> counter = session.execute(Commands.getSeosObject(SeosObjects.OTP_COUNTER_VALUE));
        // The counter written by the DB command comes back through the session as 0x0102.
        assertEquals(0x0102L, ((OtpCounter) counter.responseData()).counter());
    }

    @Test
    public void aSessionThatCannotStartClosesTheConnectionAgain() throws Exception {
        // Single-element arrays let the proxy lambda change state the test reads, since lambdas
        // capture only effectively final locals.
        boolean[] open = {false};
        boolean[] noApplet = {true};
        // The card records open and close in open[0], fails select with IOException while noApplet
        // is set, and answers every other call with status 6A82.
        SecureElementConnection card = (SecureElementConnection) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{SecureElementConnection.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "isConnectionOpen":
                            return open[0];
                        case "open":
                        case "close":
                            // open sets the flag true and close sets it false, so open[0] shows
                            // which of the two ran last.
                            open[0] = method.getName().equals("open");
                            return null;
                        case "select":
                            if (noApplet[0]) {
                                throw new IOException("no applet");
                            }
                            return null;
                        default:
                            return new ApduResult(HexUtils.toBytes("6A82"));
                    }
                });
        // The guard always returns OK, so the failures below come only from the card.
        SeosSessionManager manager = new SeosSessionManager(card, () -> ConnectionGuard.CheckResult.OK);
        try {
            // Select throws, so the reader session fails; the assertion checks that the connection
            // ends closed.
            manager.openReaderSession(SEOS_AID, false);
            fail("reader session without the applet");
        } catch (SecureElementConnectionException expected) {
            assertFalse(open[0]);
        }
        // Selection no longer throws, but the default branch answers every APDU with 6A82, so
        // session setup fails later and the connection must again end closed.
        noApplet[0] = false;
        try {
            manager.establishSession(new SessionParameters.Builder().setSelection(Select.selectEmptySeos())
                    .setPrivacyKeyset(new GenesisPrivacyKeyset()).build());
            fail("session with a card that refuses the selection");
        } catch (SessionException expected) {
            assertFalse(open[0]);
        }
    }

    @Test
    public void aResponseOf256BytesWrittenInChunksEndsAtItsDeclaredLength() {
        ApduBuffer apdu = new ApduBuffer();
        // The response is declared as 256 bytes; the two writes of 100 and 156 bytes fill it
        // exactly, since 100 + 156 = 256.
        apdu.beginResponse();
        apdu.setLength((short) 256);
        apdu.writeBuffer((short) 0, (short) 100);
        apdu.writeBuffer((short) 0, (short) 156);
        // Once the declared length is reached the status byte reads 6, and a further write of even
        // one byte is refused with a ReasonException of status 1.
        assertEquals(6, apdu.getStatusByte());
        try {
            apdu.writeBuffer((short) 0, (short) 1);
            fail("wrote past the declared length");
        } catch (ReasonException e) {
            assertEquals(1, e.getStatus());
        }
    }

    /**
     * Sends a hex APDU to the applet manager and wraps the raw response so tests can read its
     * status word.
     */
    private static ApduResult send(AppletManager manager, String hex) {
        return new ApduResult(manager.selectApplet(new ApduRequest(HexUtils.toBytes(hex))).getData());
    }
}

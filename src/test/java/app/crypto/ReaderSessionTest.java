/*
 * Drives reader sessions against a fake key store whose secure element answers by instruction: a
 * select succeeds, INS 0x20 gets 6982, and anything else gets CAFE 9000. Sessions come from
 * SessionHelperKtKt and report opened, status and closed events through Channel as text on the
 * shared EventBus. A receiver registered before each test collects them, and delivered idles the
 * main looper because the bus hands events over there. A SeosSession is also used as a BLE secure
 * channel, and a socket resource is connected to a local server socket.
 */
package app.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.assaabloy.mobilekeys.api.EndpointInfo;
import com.assaabloy.mobilekeys.api.EventReceiver;
import com.assaabloy.mobilekeys.api.MobileKey;
import com.assaabloy.mobilekeys.api.MobileKeys;
import com.assaabloy.mobilekeys.api.MobileKeysApiErrorCode;
import com.assaabloy.mobilekeys.api.MobileKeysException;
import com.assaabloy.mobilekeys.api.MobileKeysListener;
import com.assaabloy.mobilekeys.api.network.NetworkParameters;
import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.mobilekeys.common.tools.HexUtils;
import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;
import com.assaabloy.seos.access.apdu.StatusWord;
import com.assaabloy.seos.access.util.SeosConstants;

import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The reader sessions NFC and network readers get: APDUs through MobileKeyReaderSession and SeosSession to the
 * secure element's reader session, and the session's events on the event bus.
 */
@RunWith(RobolectricTestRunner.class)
public class ReaderSessionTest {

    /** The keys, with a secure element that selects, answers 6982 to VERIFY and CAFE to anything else. */
    private static final class Keys implements MobileKeysImpl {
        final ExpiringLease lease = new ExpiringLease(new SystemTimeSource());
        /**
         * When set, openReaderSession throws a MobileKeysException instead of opening.
         */
        boolean failToOpen;
        /**
         * Counts scheduleReadback calls, which the tests expect once a session closes.
         */
        int readbacks;

        @Override
        public ReaderSession openReaderSession() throws MobileKeysException {
            if (failToOpen) {
                throw new MobileKeysException("busy", MobileKeysApiErrorCode.INTERNAL_ERROR, null);
            }
            return new ReaderSession() {
                // Only close clears this flag; process answers the same way whether the session is
                // open or not.
                boolean open = true;

                @Override
                public ApduResult process(ApduCommand command) {
                    // Select-AID commands get a bare 9000, so any FCI in the reply must be built
                    // by the session under test.
                    if (command.isSelectAid()) {
                        return new ApduResult(StatusWord.NO_ERROR.toBytes());
                    }
                    return new ApduResult(HexUtils.toBytes(command.getIns() == 0x20 ? "6982" : "CAFE9000"));
                }

                @Override
                public boolean isSessionOpen() {
                    return open;
                }

                @Override
                public void close() {
                    open = false;
                }
            };
        }

        @Override
        public void scheduleReadback() {
            readbacks++;
        }

        @Override
        public ExpiringLease sessionLease() {
            return lease;
        }

        @Override
        public List<MobileKey> listMobileKeys() {
            return Collections.emptyList();
        }

        @Override
        public EndpointInfo getEndpointInfo() {
            return null;
        }

        @Override
        public void addListener(MobileKeysListener listener) {
        }

        @Override
        public void removeListener(MobileKeysListener listener) {
        }
    }

    /** A reader channel whose events are texts. */
    private static final class Channel implements ReaderSessionContext {
        final EventBus bus = EventBus.getInstance(RuntimeEnvironment.getApplication());

        @Override
        public Object getOpenedEvent() {
            return "opened";
        }

        @Override
        public EventBus getEventBus() {
            return bus;
        }

        @Override
        public Object getClosedEvent() {
            return "closed";
        }

        @Override
        public String getTag() {
            return "reader";
        }

        @Override
        public Logger getLogger() {
            return LoggerFactory.getLogger(Channel.class);
        }

        @Override
        public void dispatch(OpeningHook command) {
            // Runs each hook at once, on the caller's thread.
            command.execute();
        }

        @Override
        public Object handleStatus(StatusWord word) {
            // Turns a status word into a text event, "info " followed by the word.
            return "info " + word;
        }
    }

    private final Keys keys = new Keys();
    private final Channel channel = new Channel();
    private final List<Object> events = new ArrayList<>();
    /**
     * Collects every String event. Because the bus instance is shared, registration happens per
     * test in listen and is undone in stopListening.
     */
    private final EventReceiver receiver = events::add;

    @Before
    public void listen() {
        channel.bus.register(receiver, String.class);
    }

    @After
    public void stopListening() {
        channel.bus.unregister(receiver, String.class);
    }

    private List<Object> delivered() {
        // Events arrive only when the main looper runs, so it is idled before the list is read.
        shadowOf(Looper.getMainLooper()).idle();
        return events;
    }

    @Test
    public void aReaderSelectsTheSeosAppletAndExchangesApdusUntilTheSessionCloses() {
        MobileKeyReaderSession session = SessionHelperKtKt.createSession(keys, channel);

        byte[] aid = SeosConstants.getSeosAppletAid();
        // Selects the applet AID. For an AID of length L, the session answers 6F, L+2, 84, L, the
        // AID itself, then 9000.
        byte[] fci = session.process(ApduCommand.parseHexString("00A40400" + String.format("%02X", aid.length)
                + HexUtils.toHex(aid) + "00")).toBytes();
        assertEquals("6F" + String.format("%02X", aid.length + 2) + "84" + String.format("%02X", aid.length)
                + HexUtils.toHex(aid) + "9000", HexUtils.toHex(fci));
        // Other commands return the secure element's answers unchanged; the 6982 answer to VERIFY
        // also raises a status event.
        assertArrayEquals(HexUtils.toBytes("CAFE9000"), session.process(ApduCommand.parseHexString("00B0000000")).toBytes());
        assertArrayEquals(HexUtils.toBytes("6982"), session.process(ApduCommand.parseHexString("0020000000")).toBytes());
        assertTrue(session.isSessionOpen());

        session.close();
        // The order matters: opened at creation, the status event from the VERIFY reply, then
        // closed on close.
        assertEquals(List.of("opened", "info " + new StatusWord(0x6982), "closed"), delivered());
        assertTrue(keys.readbacks > 0);
    }

    @Test
    public void aSessionTheSecureElementRefusesAnswersWithTheStatusOfTheFailure() {
        keys.failToOpen = true;
        // Creating the session already sends opened, even though the secure element will refuse to
        // open.
        MobileKeyReaderSession session = SessionHelperKtKt.createSession(keys, channel);

        ApduResult reply = session.process(ApduCommand.parseHexString("00B0000000"));
        // The refused open surfaces as StatusWord.UNKNOWN, both in the reply and in one status
        // event, and no closed event follows.
        assertEquals(StatusWord.UNKNOWN, reply.status());
        assertEquals(List.of("opened", "info " + StatusWord.UNKNOWN), delivered());
    }

    @Test
    public void asTheSecureChannelOfABleSessionSeosSessionOpensOnTheHandshakeAndDropsDataOnceClosed() {
        SecureChannel channel = new SeosSession(keys);
        assertFalse(channel.isEstablished());
        assertFalse(channel.isHandshaking());

        // startHandshake opens the underlying reader session. encrypt then passes raw command
        // bytes through it and returns the raw reply.
        channel.startHandshake();
        assertTrue(channel.isEstablished());
        assertArrayEquals(HexUtils.toBytes("CAFE9000"), channel.encrypt(HexUtils.toBytes("00B0000000")));

        // After close the channel is no longer established but does report handshaking, and
        // exactly one readback has been scheduled.
        channel.close();
        assertFalse(channel.isEstablished());
        assertTrue(channel.isHandshaking());
        assertEquals(1, keys.readbacks);
    }

    @Test
    public void aNetworkReaderSessionConnectsToTheReaderAndStopsAtTheSocketsHiddenMethodNames() throws Exception {
        // Port 0 picks a free local port. The accept runs asynchronously so that the connect made
        // by transfer can complete on this thread.
        try (ServerSocket reader = new ServerSocket(0)) {
            CompletableFuture<Boolean> accepted = CompletableFuture.supplyAsync(() -> {
                try (Socket phone = reader.accept()) {
                    return phone.isConnected();
                } catch (Exception e) {
                    return false;
                }
            });
            // Both timeouts are 2000 ms, and the URI points at the local server's port.
            SocketSeosResource resource = new SocketSeosResource(new NetworkParameters(2000, 2000),
                    Uri.parse("seos://127.0.0.1:" + reader.getLocalPort() + "/reader"), 1024);
            try {
                SessionHelperKtKt.transfer(keys, channel, resource);
                fail("the socket's streams are looked up by hidden names");
            } catch (Exception e) {
                // NameDecoder hands back no class name: the first read stops the session
                assertTrue(e.toString(), e instanceof ClassNotFoundException);
            }
            // The server did see a connected socket, and the session still sent both opened and
            // closed despite the failure.
            assertTrue(accepted.get(5, TimeUnit.SECONDS));
            assertEquals(List.of("opened", "closed"), delivered());
        }
    }
}

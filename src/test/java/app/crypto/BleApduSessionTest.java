/*
 * Drives a session built by EngineFactory the way a reader would. It connects to a fake device,
 * feeds in a command that ApduFragmenter has split into frames, and reassembles the reply the
 * session offers back. ReversingChannel stands in for the secure channel, and Recorder captures
 * what the session reports to its FrameWriter. The main looper is idled so that the Timeouts
 * values either fire or do not. The last test exercises the fragmenter's frame sizes on their own.
 */
package app.crypto;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.assaabloy.mobilekeys.api.ble.Device;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The APDU-over-BLE session as the reader sees it: frames in, frames out, the EOT and the timeouts.
 */
@RunWith(RobolectricTestRunner.class)
public class BleApduSessionTest {

    /** Answers each command with its bytes reversed, then 90 00. */
    private static final class ReversingChannel implements SecureChannel {
        /**
         * Every payload the session hands over, in order; after reassembly a 45-byte command must
         * arrive here as one whole entry.
         */
        final List<byte[]> commands = new ArrayList<>();

        @Override
        public byte[] encrypt(byte[] payload) {
            commands.add(payload);
            // The reply is two bytes longer than the command, and its last byte is never written
            // and stays 0, so it ends 90 00. For the command 0..44 the reply is 44..0, 0x90, 0x00,
            // which is 47 bytes.
            byte[] response = new byte[payload.length + 2];
            for (int i = 0; i < payload.length; i++) {
                response[i] = payload[payload.length - 1 - i];
            }
            response[payload.length] = (byte) 0x90;
            return response;
        }

        @Override public void close() {}
        @Override public int getMtu() {return 0;}
        @Override public boolean isEstablished() {return true;}
        @Override public boolean isHandshaking() {return false;}
        @Override public byte[] startHandshake() {return null;}
        @Override public String getSessionId() {return null;}
    }

    private static final class Recorder implements FrameWriter {
        final List<byte[]> sent = new ArrayList<>();
        final List<byte[]> trailers = new ArrayList<>();
        /**
         * Each timeout kind the session reports; the tests expect this list to be empty after an
         * EOT and to hold exactly one entry otherwise.
         */
        final List<Envelope> timeouts = new ArrayList<>();

        @Override public void onFragmentSent(byte[] fragment) {sent.add(fragment);}
        @Override public void onEotReceived(byte[] payload) {trailers.add(payload);}
        @Override public void onFragmentReceived(byte[] fragment) {}
        @Override public void onTimedOut(Envelope envelope, long elapsedMillis) {timeouts.add(envelope);}
        @Override public void writeCount(int segmentNumber) {}
        @Override public void finish() {}
    }

    /**
     * Connection is 2000 ms, a whole APDU 500 ms and the gap between fragments 100 ms. The tests
     * idle just past these values (2100, 150) or well past them (one second) to see which timer
     * fires.
     */
    private static final class Timeouts implements ConnectionConfig {
        @Override public boolean shouldNegotiateMtu() {return true;}
        @Override public int getConnectionTimeout() {return 2000;}
        @Override public int getDisconnectionTimeout() {return 5000;}
        @Override public int getApduTimeout() {return 500;}
        @Override public int getApduFragmentTimeout() {return 100;}
        @Override public byte[] getEotPayload() {return new byte[0];}
        @Override public int getConnectionPriority() {return 0;}
        @Override public boolean autoConnect() {return false;}
        @Override public int transportFlags() {return 0;}
        @Override public int physicalFlags() {return 0;}
    }

    private final ReversingChannel channel = new ReversingChannel();
    private final Recorder writer = new Recorder();
    /**
     * The supplier hands the session the reversing channel. Timers run on the main looper through
     * CallbackHandler, so they fire only when a test idles it.
     */
    private final SessionListener session = new EngineFactory(false).createSession(new Timeouts(), writer,
            new CallbackHandler(new Handler(Looper.getMainLooper())), () -> channel);

    /**
     * Bytes 0, 1, ... n-1, which make a reversed reply easy to check because its first byte is
     * n-1.
     */
    private static byte[] count(int n) {
        byte[] bytes = new byte[n];
        for (int i = 0; i < n; i++) {
            bytes[i] = (byte) i;
        }
        return bytes;
    }

    /**
     * Pulls frames while the session says more are ready, checks that each fits the 20-byte
     * default frame, and concatenates their payloads through a separate fragmenter's parser. It
     * stops as soon as canSendNext is false, so it returns only what is queued at that moment.
     */
    private byte[] drain() {
        ByteArrayOutputStream response = new ByteArrayOutputStream();
        ApduFragmenter reader = new ApduFragmenter();
        while (session.canSendNext()) {
            byte[] frame = session.getOutgoingData();
            assertTrue(frame.length <= 20);
            byte[] payload = reader.parseFrame(frame).getPayload();
            response.write(payload, 0, payload.length);
        }
        return response.toByteArray();
    }

    @Test
    public void aCommandSentInFramesIsAnsweredInFramesAndTheEotEndsTheSession() {
        assertTrue(session.connect(new Device("00:11:22:33:44:55", "reader")));
        session.sendPending();

        byte[] command = count(45);
        // Nineteen bytes already fill one 20-byte frame, so 45 bytes go in as several frames. The
        // channel must see the command exactly once, and only after the last frame.
        for (Message frame : new ApduFragmenter().fragment(command)) {
            session.onDataReceived(frame.getBytes());
        }
        assertEquals(1, channel.commands.size());
        assertArrayEquals(command, channel.commands.get(0));
        byte[] response = drain();
        assertEquals(47, response.length);
        assertEquals(44, response[0]);
        assertEquals((byte) 0x90, response[45]);
        // The 47-byte reply left the session in three frames, each one recorded through
        // onFragmentSent.
        assertEquals(3, writer.sent.size());

        // A frame starting with 0xE0 is taken as the EOT, and the bytes after that first byte
        // reach onEotReceived as {1, 7}.
        session.onDataReceived(new byte[]{(byte) 0xE0, 1, 7});
        assertArrayEquals(new byte[]{1, 7}, writer.trailers.get(0));
        // One second of idling passes both the 100 ms fragment timeout and the 500 ms APDU
        // timeout. None is reported, so the EOT has stopped the timers.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(writer.timeouts.isEmpty());
    }

    @Test
    public void aReaderThatStopsBetweenFragmentsTimesTheSessionOut() {
        session.connect(new Device("00:11:22:33:44:55", "reader"));
        session.sendPending();
        // Thirty bytes need more than one frame. Only the first is delivered, so the command stays
        // incomplete and nothing is ready to send.
        List<Message> frames = new ApduFragmenter().fragment(count(30));
        session.onDataReceived(frames.get(0).getBytes());
        assertFalse(session.canSendNext());

        // 150 ms passes the 100 ms fragment gap but not the 500 ms APDU limit, so only the
        // fragment timeout is reported.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        assertEquals(Arrays.asList(Envelope.APDU_FRAGMENT), writer.timeouts);
    }

    @Test
    public void aReaderThatNeverConnectsTimesTheSessionOut() {
        // Unlike the other session tests, this one never calls sendPending. After 2100 ms, past
        // the 2000 ms connection timeout, only the connection timeout is reported.
        session.connect(new Device("00:11:22:33:44:55", "reader"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
        assertEquals(Arrays.asList(Envelope.CONNECTION), writer.timeouts);
    }

    @Test
    public void framesFollowTheNegotiatedMtuAndRefuseSizesOutsideIt() {
        ApduFragmenter fragmenter = new ApduFragmenter();
        // With the default 20-byte frame, 19 payload bytes still fit one frame, and that frame
        // parses back as a single-frame message.
        assertEquals(1, fragmenter.fragment(count(19)).size());
        assertEquals(Message.Type.SINGLE, fragmenter.parseFrame(fragmenter.fragment(count(19)).get(0).getBytes()).getType());
        // At a frame size of 103, 200 bytes need three frames, so each frame carries fewer than
        // 100 payload bytes; the middle frame is typed MIDDLE.
        fragmenter.setMaxFrameSize(103);
        List<Message> frames = fragmenter.fragment(count(200));
        assertEquals(3, frames.size());
        assertEquals(Message.Type.MIDDLE, fragmenter.parseFrame(frames.get(1).getBytes()).getType());
        // Sizes above MAX_MTU are refused, and a fresh fragmenter refuses to parse a 21-byte
        // frame, one byte above its 20-byte default.
        assertThrows(IllegalArgumentException.class, () -> fragmenter.setMaxFrameSize(ApduFragmenter.MAX_MTU + 1));
        assertThrows(IllegalArgumentException.class, () -> new ApduFragmenter().parseFrame(new byte[21]));
    }
}

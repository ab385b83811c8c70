/*
 * Runs one BLE session that moves data through a secure channel in frames. connect sets up the
 * channel and the timers. getOutgoingData hands out frames from the cursor. onDataReceived parses
 * incoming frames, feeds them to the exchange, and then either queues the next encrypted request
 * or waits for more fragments. Subclasses decide whether a handshake follows connect and what
 * happens on reset, on a handshake, on each outgoing message and on an envelope. connect must run
 * first, because secureChannel stays null until then and several methods dereference it.
 */
package app.crypto;

import com.assaabloy.mobilekeys.api.ble.Device;
import com.assaabloy.mobilekeys.common.tools.HexUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base class for BLE sessions that exchange APDUs split into frames.
 */
public abstract class AbstractBleSession implements SessionListener, MessageQueues.Listener<Envelope> {

    private static final Logger LOG = LoggerFactory.getLogger(AbstractBleSession.class);

    private final FrameWriter frameWriter;
    private final ApduFragmenter framer;
    private final ConfigSource configSource;
    private final TaskExecutor executor;
    private final ConnectionConfig connectionConfig;
    /**
     * Its connection, disconnection, APDU and fragment timers are initialised in connect with this
     * session as listener, so envelopes come back through onEnvelope.
     */
    private final MessageQueues queues;

    /** Incoming ADPU message assembly: */
    private final ApduExchange exchange;
    /** Outgoing ADPU message iterator: */
    private final RecordCursor cursor;

    /**
     * Fetched from the config source on each fresh connect; null before the first one, which
     * isConnected guards against.
     */
    private SecureChannel secureChannel;
    /**
     * Captured at connect; when false, MTU changes reported later are ignored and the framer keeps
     * its frame size.
     */
    private boolean mtuRequested = false;

    /**
     * Cleared on end-of-transmission and on close; while the channel stays established, a later
     * connect then returns false even for the same device.
     */
    private Device device;

    public AbstractBleSession(
            FrameWriter frameWriter, 
            ApduFragmenter framer, 
            ConfigSource configSource, 
            TaskExecutor executor, 
            ConnectionConfig connectionConfig, 
            ApduExchange exchange, 
            RecordCursor cursor, 
            MessageQueues queues) {
        this.frameWriter = frameWriter;
        this.framer = framer;
        this.configSource = configSource;
        this.executor = executor;
        this.connectionConfig = connectionConfig;
        this.exchange = exchange;
        this.cursor = cursor;
        this.queues = queues;
    }

    public FrameWriter getFrameWriter() {return frameWriter;}
    public ConnectionConfig getConnectionConfig() {return connectionConfig;}

    /**
     * Configures incoming data channel.
     * @param device Associated Bluetooth device
     * @return {@code true} if a connection has been set up or the same device is already served,
     *         {@code false} otherwise
     */
    @Override
    public boolean connect(Device device) {
        LOG.debug("connect {}", device.address());

        // Setup only happens when the channel is not established; otherwise the call just decides
        // whether the current device may stay.
        if (!isConnected()) {
            this.device = device;
            mtuRequested = connectionConfig.shouldNegotiateMtu();
            queues.init(
                    executor, this, connectionConfig.getConnectionTimeout(),
                    connectionConfig.getDisconnectionTimeout(), connectionConfig.getApduTimeout(),
                    connectionConfig.getApduFragmentTimeout());
            this.secureChannel = configSource.getConfig();
            // This timer runs until sendPending cancels it.
            queues.startConnectionTimeout();
            // Only subclasses that report a follow-up start the handshake here; its first bytes
            // are split into frames and wait in the cursor for getOutgoingData.
            if (hasFollowUp()){
                // the handshake is started right away and queued for sending
                byte[] handshakeOutbound = secureChannel.startHandshake();
                cursor.load(handshakeOutbound, framer);
            }
            return true;
        } else {
            // already connected: accept only the same device while the cursor is fresh
            if (this.device == null || !this.device.address().equals(device.address()) ||
                    !cursor.isFresh()) {
                // A different address, a cleared device, or a cursor that is no longer fresh are
                // all refused.
                return false;
            }
            return true;
        }
    }

    @Override
    public byte[] getOutgoingData() {
        // Returns null when the cursor is exhausted, telling the caller there is nothing to send.
        if (!canSendNext()) {
            return null;
        }
        // Freshness is read before next() advances the cursor, so the APDU timer starts only when
        // the cursor was fresh before this frame.
        final boolean next = cursor.isFresh();

        Message outgoing = cursor.next();

        handleMessage(outgoing);

        if (next) {
            queues.startApduTimeout();
        }

        byte[] data = outgoing.getBytes();

        // The frame writer sees each fragment before it goes back to the transport.
        frameWriter.onFragmentSent(data);

        return data;
    }

    public abstract void handleMessage(Message outgoing);

    @Override
    public boolean canSendNext() {
        return !cursor.isExhausted();
    }

    @Override
    public void onDataReceived(byte[] data) {
        // While the channel is handshaking, incoming data is only logged and never parsed or fed
        // to the exchange.
        if (!secureChannel.isEstablished()) {
            if (secureChannel.isHandshaking()) {
                LOG.trace("-rx-> {}", HexUtils.toHex(data));
                return; // suppress further session processing
            } else {
                secureChannel.startHandshake();
            }
        }

        LOG.trace("-rx-> {}", HexUtils.toHex(data));

        frameWriter.onFragmentReceived(data);

        // Every frame that gets past the handshake check stops the fragment timer first.
        queues.cancelFragmentTimeout();

        /** Converts bytes to framing {@link Message} object: */
        Message incoming = framer.parseFrame(data);

        /** Closes incoming communication chain: */
        if (incoming.isEot()) {
            // An end-of-transmission frame ends the exchange: the APDU timer stops, the subclass
            // resets, the device is forgotten, and then the frame writer gets the payload.
            queues.cancelApduTimeout();

            final RawMessage message = new RawMessage(incoming.getPayload());
            message.encode(connectionConfig.getEotPayload());

            onSessionReset();
            device = null;

            frameWriter.onEotReceived(incoming.getPayload());
            return;
        }

        /** Puts incoming frame into assembler: */
        exchange.feed(incoming);

        // With more to exchange, the APDU timer is cancelled and the next request is sent;
        // otherwise the fragment timer waits for the next frame.
        if (exchange.hasMore()) {
            queues.cancelApduTimeout();
            sendRequest();
        } else {
            queues.startFragmentTimeout();
        }
    }

    @Override
    public void sendPending() {
        // Only cancels the connection timeout started in connect; no data moves here.
        queues.cancelConnectionTimeout();
    }

    @Override
    public boolean isConnected() {
        return secureChannel != null && secureChannel.isEstablished();
    }

    @Override
    public void onSessionClosed() {
        // Teardown runs in order: timers, channel, incoming assembly, outgoing cursor, then the
        // device.
        queues.cancelAll();
        secureChannel.close();
        exchange.clear();
        cursor.clear();
        device = null;
        queues.cancelDisconnectionTimeout();
    }

    @Override
    public void onMtuChanged(int mtu) {
        // Example: with negotiation on, an MTU of 185 gives the framer 182-byte frames with 181
        // payload bytes; values outside 23 to 517 make the framer throw.
        if (mtuRequested) {
            framer.setMaxFrameSize(mtu);
        }
    }

    public ApduFragmenter getFramer() {
        return framer;
    }

    public abstract void onSessionReset();

    public RecordCursor getCursor() {
        return cursor;
    }

    public abstract void onHandshake(byte[] data, byte[] bytes);

    public SecureChannel getSecureChannel() {
        return secureChannel;
    }

    public MessageQueues getQueues() {
        return queues;
    }

    /**
     * Creates request message for the next piece of data.
     */
    private void sendRequest() {
        // The payload is encrypted. During a handshake both forms go to the subclass; otherwise
        // the ciphertext is framed into the cursor for getOutgoingData.
        final byte[] payload = exchange.nextRequest();
        final byte[] encrypted = secureChannel.encrypt(payload);
        if (secureChannel.isHandshaking()) {
            onHandshake(payload, encrypted);
        } else {
            cursor.load(encrypted, getFramer());
        }
    }

    @Override
    public void onEnvelope(Envelope envelope, long elapsedMillis) {
        LOG.debug("Envelope {} at {}", envelope.id, elapsedMillis);
        // The envelope cancels every timer, runs the subclass hook and reports the elapsed time to
        // the frame writer; the channel is closed last.
        queues.cancelAll();
        onConnected();
        frameWriter.onTimedOut(envelope, elapsedMillis);
        secureChannel.close();
    }

    public abstract void onConnected();

}

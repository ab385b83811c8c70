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

    private final FrameWriter settings;
    private final ApduFragmenter framer;
    private final ConfigSource config;
    private final TaskExecutor executor;
    private final ConnectionConfig connectionConfig;
    private final MessageQueues channelState;

    /** Incoming ADPU message assembly: */
    private final ApduExchange exchange;
    /** Outgoing ADPU message iterator: */
    private final RecordCursor cursor;

    private SecureChannel secureChannel;
    private boolean mtuRequested = false;

    private Device device;

    public AbstractBleSession(
            FrameWriter settings, 
            ApduFragmenter framer, 
            ConfigSource config, 
            TaskExecutor executor, 
            ConnectionConfig configs, 
            ApduExchange assembler, 
            RecordCursor transport, 
            MessageQueues channelState) {
        this.settings = settings;
        this.framer = framer;
        this.config = config;
        this.executor = executor;
        this.connectionConfig = configs;
        this.exchange = assembler;
        this.cursor = transport;
        this.channelState = channelState;
    }

    public FrameWriter getSettings() {return settings;}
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

        if (!isConnected()) {
            this.device = device;
            mtuRequested = connectionConfig.shouldNegotiateMtu();
            channelState.init(
                    executor, this, connectionConfig.getConnectionTimeout(),
                    connectionConfig.getDisconnectionTimeout(), connectionConfig.getApduTimeout(),
                    connectionConfig.getApduFragmentTimeout());
            this.secureChannel = config.getConfig();
            channelState.enqueueSend();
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
                return false;
            }
            return true;
        }
    }

    @Override
    public byte[] getOutgoingData() {
        if (!canSendNext()) {
            return null;
        }
        final boolean next = cursor.isFresh();

        Message outgoing = cursor.next();

        handleMessage(outgoing);

        if (next) {
            channelState.enqueueRetry();
        }

        byte[] data = outgoing.getBytes();

        settings.writeHeader(data);

        return data;
    }

    public abstract void handleMessage(Message outgoing);

    @Override
    public boolean canSendNext() {
        return !cursor.isExhausted();
    }

    @Override
    public void onDataReceived(byte[] data) {
        if (!secureChannel.isEstablished()) {
            if (secureChannel.isHandshaking()) {
                LOG.trace("-rx-> {}", HexUtils.toHex(data));
                return; // suppress further session processing
            } else {
                secureChannel.startHandshake();
            }
        }

        LOG.trace("-rx-> {}", HexUtils.toHex(data));

        settings.writeSegment(data);

        channelState.drainAck();

        /** Converts bytes to framing {@link Message} object: */
        Message incoming = framer.parseFrame(data);

        /** Closes incoming communication chain: */
        if (incoming.isEot()) {
            channelState.drainRetry();

            final RawMessage message = new RawMessage(incoming.getPayload());
            message.encode(connectionConfig.getEotPayload());

            onSessionReset();
            device = null;

            settings.writeTrailer(incoming.getPayload());
            return;
        }

        /** Puts incoming frame into assembler: */
        exchange.feed(incoming);

        if (exchange.hasMore()) {
            channelState.drainRetry();
            sendRequest();
        } else {
            channelState.enqueueAck();
        }
    }

    @Override
    public void sendPending() {
        channelState.drainSend();
    }

    @Override
    public boolean isConnected() {
        return secureChannel != null && secureChannel.isEstablished();
    }

    @Override
    public void onSessionClosed() {
        channelState.drainAll();
        secureChannel.close();
        exchange.clear();
        cursor.clear();
        device = null;
        channelState.drainRecv();
    }

    @Override
    public void onMtuChanged(int mtu) {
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
        return channelState;
    }

    /**
     * Creates request message for the next piece of data.
     */
    private void sendRequest() {
        final byte[] payload = exchange.nextRequest();
        final byte[] encrypted = secureChannel.encrypt(payload);
        if (secureChannel.isHandshaking()) {
            onHandshake(payload, encrypted);
        } else {
            cursor.load(encrypted, getFramer());
        }
    }

    @Override
    public void onEnvelope(Envelope t, long now) {
        LOG.debug("Envelope {} at {}", t.id, now);
        channelState.drainAll();
        onConnected();
        settings.writeEnvelope(t, now);
        secureChannel.close();
    }

    public abstract void onConnected();

}

package app.crypto;

/**
 * Implementation of pure APDU data communication over BLE as {@link AbstractBleSession} extension.
 * Lacks any command processing.
 *
 * @see AbstractBleSession
 */
public class DefaultBleSession extends AbstractBleSession {

    public DefaultBleSession(FrameWriter settings, ApduFragmenter framer, ConfigSource config, TaskExecutor executor, ConnectionConfig connectionConfig, ApduExchange exchange, RecordCursor cursor, MessageQueues channelState) {
        super(settings, framer, config, executor, connectionConfig, exchange, cursor, channelState);
    }

    @Override
    public boolean hasFollowUp() {
        return false;
    }

    @Override
    public void onHandshake(byte[] data, byte[] bytes) {

    }

    @Override
    public void onSessionReset() {
        getQueues().enqueueRecv();
    }

    @Override
    public void handleMessage(Message outgoing) {

    }

    @Override
    public void onConnected() {

    }

}

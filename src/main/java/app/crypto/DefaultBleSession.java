package app.crypto;

/**
 * Implementation of pure APDU data communication over BLE as {@link AbstractBleSession} extension.
 * Lacks any command processing.
 *
 * @see AbstractBleSession
 */
public class DefaultBleSession extends AbstractBleSession {

    public DefaultBleSession(FrameWriter frameWriter, ApduFragmenter framer, ConfigSource config, TaskExecutor executor, ConnectionConfig connectionConfig, ApduExchange exchange, RecordCursor cursor, MessageQueues queues) {
        super(frameWriter, framer, config, executor, connectionConfig, exchange, cursor, queues);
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
        getQueues().startDisconnectionTimeout();
    }

    @Override
    public void handleMessage(Message outgoing) {

    }

    @Override
    public void onConnected() {

    }

}

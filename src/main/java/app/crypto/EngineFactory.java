/*
 * Builds the session listener for a connection by wiring the caller's writer, executor, config and
 * config source into a DefaultBleSession. Each call also adds a new fragmenter, exchange, record
 * cursor and queue set.
 */
package app.crypto;

public class EngineFactory {
    private final boolean useLegacy;

    public EngineFactory(boolean useLegacy) {
        this.useLegacy = useLegacy;
    }

    public SessionListener createSession(ConnectionConfig config, FrameWriter writer,
                                         TaskExecutor executor, ConfigSource configSource) {
        if (useLegacy) {
            return new DefaultBleSession(writer, new ApduFragmenter(), configSource,
                    executor, config, new ApduExchange(), new RecordCursor(), new MessageQueues());
        }
        return new DefaultBleSession(writer, new ApduFragmenter(), configSource,
                executor, config, new ApduExchange(), new RecordCursor(), new MessageQueues());
    }
}

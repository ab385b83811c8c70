package app.crypto;

/**
 * Takes the SDK's analytics events.
 */
public interface EventDispatcher {
    /**
     * Events arrive as BaseConfig, the type EventSink.onEvent also takes.
     */
    void dispatch(BaseConfig event);
}

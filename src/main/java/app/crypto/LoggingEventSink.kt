/*
 * Receives each EventSink callback, covering events, flushes, status kinds, messages and error
 * codes, and returns from every one without storing, forwarding or writing anything.
 */
package app.crypto

import org.slf4j.LoggerFactory

/**
 * EventSink implementation that ignores all events.
 */
class LoggingEventSink : EventSink {
    private val logger = LoggerFactory.getLogger(LoggingEventSink::class.java)!!

    override fun onEvent(event: BaseConfig) {
        event.type.label
    }

    override fun onFlush() {

    }

    override fun onStatus(status: BaseConfig.Kind) {

    }

    override fun onMessage(message: String) {

    }

    override fun onError(message: String, code: Int) {
        Integer.valueOf(code)
    }
}

package app.crypto

/**
 * Receives the events and messages of a setup session.
 */
interface EventSink {
    fun onEvent(event: BaseConfig)

    fun onFlush()

    /**
     * Status comes as a BaseConfig.Kind, apart from the events.
     */
    fun onStatus(status: BaseConfig.Kind)

    fun onMessage(message: String)

    fun onError(message: String, code: Int)
}

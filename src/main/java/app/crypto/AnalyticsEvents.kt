package app.crypto

/** The server issued a key to the endpoint. */
class KeyIssuedEvent : ConfigBase(BaseConfig.EventType.KEY_ISSUED)

/** The server revoked a key of the endpoint. */
class KeyRevokedEvent : ConfigBase(BaseConfig.EventType.KEY_REVOKED)

/** The server updated a key of the endpoint. */
class KeyUpdatedEvent : ConfigBase(BaseConfig.EventType.KEY_UPDATED)

/** The analytics sampling rate changed to the given one. */
class SamplingEvent(sampling: Int) : ConfigBase(BaseConfig.EventType.SAMPLING, "sampling" to sampling)

/** An event carrying a result code, of the given type. */
data class ResolvedConfig(val code: Int, override val type: BaseConfig.Type) : BaseConfig {
    /**
     * Rebuilt on each read, and it carries only the code.
     */
    override val params: Map<String, Any?>
        get() = mapOf("code" to code)
    /**
     * No numbers are counted with a result code.
     */
    override val numbers: Map<String, Number>
        get() = emptyMap()
}

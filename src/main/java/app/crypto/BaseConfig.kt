package app.crypto

/**
 * An analytics event: its type, whose name the tracker sends and the server's event filter lets through, the values it
 * carries and the numbers counted with it.
 */
interface BaseConfig {
    /**
     * The tracker sends the event under its type's name.
     */
    val type: Type
    val params: Map<String, Any?>
    val numbers: Map<String, Number>

    /** Type of an event, named by its constant. */
    interface Type {
        val name: String
        // Both default to the constant's name unless a type overrides them.
        val eventName: String
            get() = name
        val label: String
            get() = name
    }

    /**
     * Each enum below is a separate group of types, all named by their constants.
     */
    enum class EventType : Type { ERROR, VALUE, EVENTS, SEQUENCE_NUMBER, SAMPLING, KEY_ISSUED, KEY_REVOKED, KEY_UPDATED }

    enum class Kind : Type { INT, INT_INT, LIST_STRING, LEVEL_0, LEVEL_1, LEVEL_2, OVER_MAX }

    enum class Key : Type { INT_PAIR }

    enum class Holder : Type { KEY_TYPE, VALUE_TYPE }

    enum class Preset : Type { DEFAULT }

    enum class Variant : Type { FIRST, SECOND }

    enum class TimedEvent : Type { COUNTER }
}

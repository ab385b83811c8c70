/*
 * Ties the COUNTER timed event to one number: a decoded key mapped to 1.
 */
package app.crypto

class CounterConfig : ConfigBase(BaseConfig.TimedEvent.COUNTER) {

    override val numbers: Map<String, Number> get() = mapOf(counterKey to 1)

    companion object {
        val counterKey: String = StringDecoder.decodeKeyed("", 'l', '\u00b6', '\u0002')
    }

}

/*
 * Config entry that maps one key name to -1; the companion's init block replaces the name with
 * another StringDecoder result.
 */
package app.crypto

class DefaultKeys : ConfigBase(BaseConfig.Holder.KEY_TYPE) {
    override val numbers: Map<String, Number> get() = mapOf(defaultKey to -1)

    companion object Holder {
        private var defaultKey: String = StringDecoder.decode("", '\u0086', '\u0000')

        init {
            defaultKey = StringDecoder.decode("", '|', '\u0005')
        }

        fun getKeyName(): String = defaultKey
    }
}

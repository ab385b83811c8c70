/*
 * Config entry that pairs one key name, set in the companion's init block from StringDecoder, with
 * the caller's integer value.
 */
package app.crypto

class ValueKeys(defaultValue: Int) : ConfigBase(BaseConfig.Holder.VALUE_TYPE,
    defaultValueKey to defaultValue) {
    companion object Holder {
        private var defaultValueKey: String = StringDecoder.decode("", '$', '\u0001')

        init {
            defaultValueKey = StringDecoder.decodeKeyed("", '<', '\u00d2', '\u0000')
        }

        fun getKeyName(): String = defaultValueKey
    }
}

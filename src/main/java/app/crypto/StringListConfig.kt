/*
 * Builds a LIST_STRING configuration from a string list and one string; DEFAULT_VALUE is a static
 * field for Java callers.
 */
package app.crypto

internal class StringListConfig(values: List<String>, value: String): ConfigBase(BaseConfig.Kind.LIST_STRING,
    StringDecoder.decodeChars("", 'd', '\u0000') to values,
    StringDecoder.decodeChars("", '\u008a', '\u0000') to value) {
    companion object {
        @JvmField
        public val DEFAULT_VALUE = StringDecoder.decodeChars("", '\u00ba', '\u0002')
    }
}

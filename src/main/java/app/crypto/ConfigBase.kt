/*
 * Config made of a type and a map built from the pairs; a repeated key keeps its last value, and
 * numbers is always empty.
 */
package app.crypto

open class ConfigBase(override val type: BaseConfig.Type, vararg pairs: Pair<String, Any?>) :
    BaseConfig {
    override val params: Map<String, Any?> = pairs.toMap()
    override val numbers: Map<String, Number>
        get() = emptyMap()
}

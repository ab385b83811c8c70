package app.crypto

import com.assaabloy.mobilekeys.api.internal.util.ApiException

/**
 * The primitives of an [EncryptedStorage], and the aliases of the KeyStore keys it encrypts under.
 */
interface KeyAliases {
    @Throws(ApiException::class)
    fun encrypt(data: ByteArray, alias: String?): EncryptedPayload

    @Throws(ApiException::class)
    fun decrypt(payload: EncryptedPayload): ByteArray

    /** Deletes the keys. */
    fun clear()

    /** Makes a new key under the alias after [alias] and returns that alias. */
    fun rotateAlias(alias: String?): String?

    fun usesLegacyFormat(): Boolean

    /** The key aliases, taken in turn when a key is rotated. */
    enum class Alias {
        DEFAULT, ROTATED;

        /**
         * Wraps around: DEFAULT goes to ROTATED, and ROTATED back to DEFAULT.
         */
        fun next(): Alias = values()[(ordinal + 1) % values().size]

        companion object {
            @JvmStatic
            fun fromName(name: String?, default: Alias): Alias = values().firstOrNull { it.name == name } ?: default
        }
    }
}

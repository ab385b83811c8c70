package app.crypto

import android.os.SystemClock
import org.slf4j.Logger
import org.slf4j.LoggerFactory

internal class CachingResolver(val ttlMillis: Int = 5000): ConfigTransformer {
    val logger: Logger = LoggerFactory.getLogger(CachingResolver::class.java)!!
    var cachedEntry: Pair<Long, ResolvedConfig>? = null

    /**
     * Transforms a sequence of configs into resolved configs and appends the cached entry
     * once it has expired, clearing it.
     */
    override fun transform(configs: Iterable<BaseConfig>): Iterable<BaseConfig> {
        val resolved = configs
            .mapNotNull(this::resolve)

        val entry = this.cachedEntry
        if (entry != null && this.isExpired(entry)) {
            this.cachedEntry = null
            return resolved
                .plus(entry.second)
        }

        return resolved
    }

    /**
     * Resolves the given base configuration into a resolved configuration if possible.
     */
    private fun resolve(config: BaseConfig): BaseConfig? {
        return when (config) {
            is ResolvedConfig -> this.swapCached(config)
            is IntPairConfig -> this.resolveRequest(config)
            else -> config
        }
    }

    /**
     * Resolves a cached configuration by re-applying the provided code and type parameters.
     */
    private fun resolveRequest(request: IntPairConfig): ResolvedConfig? {
        return this.cachedEntry
            ?.second
            ?.copy(code = request.first, type = request.type)
            .also {
                cachedEntry = null
            }
            ?: ""
                .plus(request.simpleClassName())
                .plus(StringDecoder.decodeString("", '\u00d0', '\u00b3', '\u0003'))
                .let { null }
    }

    /**
     * Replaces the cached resolved configuration with the given one and returns the previous value if present.
     */
    private fun swapCached(config: ResolvedConfig): ResolvedConfig? {
        val cached = this.cachedEntry
            ?.second

        this.cachedEntry = SystemClock.elapsedRealtime() to config

        return cached
            ?.also {
                StringBuilder(StringDecoder.decodeChars("", '\u00b7', '\u0000'))
                    .append(it.simpleClassName())
                    .append(StringDecoder.decodeChars("", '\u00dc', '\u0001'))
            }
    }

    /**
     * Checks whether the given timed value has expired based on its timestamp.
     */
    private fun isExpired(entry: Pair<Long, BaseConfig>): Boolean {
        return SystemClock.elapsedRealtime() > entry.first + this.ttlMillis
    }
}

package app.crypto

import org.slf4j.Logger
import org.slf4j.LoggerFactory

/**
 * ConfigProcessor that forwards each config unchanged.
 */
internal class LoggingProcessor : ConfigProcessor {
    val logger: Logger = LoggerFactory.getLogger(LoggingProcessor::class.java)!!

    /**
     * Transforms a sequence of configs by applying the processing logic to each element.
     */
    override fun transform(
        configs: Iterable<BaseConfig>
    ): List<BaseConfig> {
        return configs
            .mapNotNull(this::process)
    }

    /**
     * Builds a description of the given configuration and returns it unchanged.
     */
    override fun process(config: BaseConfig): BaseConfig? {
        StringBuilder(StringDecoder.decodeChars("", '\u000f', '\u0001'))
            .append(config.type.label)
            .append(config.params)

        return config
    }
}

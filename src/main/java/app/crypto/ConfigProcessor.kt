package app.crypto

internal interface ConfigProcessor : ConfigTransformer {
    /**
     * Processes a single BaseConfig instance, with the ability to return null to discard it.
     */
    fun process(config: BaseConfig): BaseConfig?

    override fun transform(configs: Iterable<BaseConfig>): List<BaseConfig> {
        return configs.mapNotNull(this::process)
    }
}

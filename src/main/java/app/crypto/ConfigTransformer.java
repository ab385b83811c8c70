/*
 * Maps an iterable of base configs to another iterable.
 */
package app.crypto;

public interface ConfigTransformer {

    Iterable<BaseConfig> transform(Iterable<? extends BaseConfig> baseConfigs);

}

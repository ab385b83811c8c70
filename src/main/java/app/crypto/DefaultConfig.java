/*
 * Configuration built from the DEFAULT preset of BaseConfig, adding nothing.
 */
package app.crypto;

public final class DefaultConfig extends ConfigBase {
    public DefaultConfig() {
        super(BaseConfig.Preset.DEFAULT);
    }
}

/*
 * Config base fixed to the FIRST variant by its constructor.
 */
package app.crypto;

public final class FirstConfig extends ConfigBase {

    public FirstConfig() {
        super(BaseConfig.Variant.FIRST);
    }

}

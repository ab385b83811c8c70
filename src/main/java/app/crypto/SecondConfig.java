/*
 * Config base fixed to the SECOND variant by its constructor.
 */
package app.crypto;

public final class SecondConfig extends ConfigBase {

    public SecondConfig() {
        super(BaseConfig.Variant.SECOND);
    }

}

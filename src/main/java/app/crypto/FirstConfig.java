package app.crypto;

public final class FirstConfig extends VariantConfig {

    public FirstConfig() {
        super(BaseConfig.Variant.FIRST);
    }

}

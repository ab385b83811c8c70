package app.crypto;

public final class SecondConfig extends VariantConfig {

    public SecondConfig() {
        super(BaseConfig.Variant.SECOND);
    }

}

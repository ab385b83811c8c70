package app.crypto;

import kotlin.TuplesKt;

public final class IntPairConfig extends ConfigBase {
    private final int first;
    private final int second;

    public IntPairConfig(int first, int second) {
        super(BaseConfig.Key.INT_PAIR,
                TuplesKt.to(StringDecoder.decodeString("", '\u00fd', '0', '\u0001'), first),
                TuplesKt.to(StringDecoder.decodeString("", '\u0007', '\u00b2', '\u0001'), second));
        this.first = first;
        this.second = second;
    }

    public final int getFirst() {
        return first;
    }

    public final int getSecond() {
        return second;
    }
}

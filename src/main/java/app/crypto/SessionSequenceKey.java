package app.crypto;

import kotlin.TuplesKt;

public final class SessionSequenceKey extends ConfigBase {

    /**
     * Constructor.
     *
     * @param sequence sequence number
     */
    public SessionSequenceKey(int sequence) {
        super(BaseConfig.EventType.SEQUENCE_NUMBER,
                TuplesKt.to(StringDecoder.decodeString("", '\u00ee', '/', '\u0003'), sequence));
    }
}

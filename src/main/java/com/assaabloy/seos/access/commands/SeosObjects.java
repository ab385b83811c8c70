/*
 * Pairs each readable Seos object's tag with a reader that turns its value bytes into the object's
 * type. Commands.getSeosObject sends the tag in a GET DATA tag list and passes the first returned
 * entry's value to read. The three constants are fixed instances, while dataObject builds a new
 * one on each call for any other tag.
 */
package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.domain.DataObject;
import com.assaabloy.seos.access.domain.EndpointParameters;
import com.assaabloy.seos.access.domain.OtpCounter;
import com.assaabloy.seos.access.domain.OtpValue;
import com.assaabloy.seos.access.domain.SeosTag;

import java.util.function.BiFunction;

/**
 * The Seos objects a session reads with {@link Commands#getSeosObject}: each one's tag and its type.
 */
public final class SeosObjects<T> {
    /**
     * The reader drops the tag, because EndpointParameters is built from the value alone.
     */
    public static final SeosObjects<EndpointParameters> ENDPOINT_PARAMETERS =
            new SeosObjects<>(new SeosTag(0xFF10), (tag, data) -> new EndpointParameters(data));
    public static final SeosObjects<OtpValue> OTP_VALUE = new SeosObjects<>(new SeosTag(0xFF20), OtpValue::new);
    public static final SeosObjects<OtpCounter> OTP_COUNTER_VALUE = new SeosObjects<>(new SeosTag(0xFF21), OtpCounter::new);

    private final SeosTag tag;
    private final BiFunction<SeosTag, byte[], T> reader;

    private SeosObjects(SeosTag tag, BiFunction<SeosTag, byte[], T> reader) {
        this.tag = tag;
        this.reader = reader;
    }

    /** Any data object by its tag. */
    public static SeosObjects<DataObject> dataObject(SeosTag tag) {
        return new SeosObjects<>(tag, DataObject::new);
    }

    public SeosTag tag() {
        return tag;
    }

    T read(byte[] value) {
        return reader.apply(tag, value);
    }
}

package com.assaabloy.seos.access.domain;

/**
 * A TLV object of any tag.
 */
public class DataObject extends SeosObject {
    /**
     * Takes any tag, with no check on its value.
     */
    public DataObject(SeosTag tag, byte[] data) {
        super(tag, data);
    }
}

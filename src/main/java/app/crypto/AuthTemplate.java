/*
 * Builds and parses the TLV template that wraps the challenge or cryptogram of GENERAL
 * AUTHENTICATE, with the inner entries handled by TlvContainer. parse reads one object, checks
 * that its tag is 7C and hands the object's value to readEntries; toBytes wraps encodeEntries in a
 * 7C object.
 */
package app.crypto;

import com.assaabloy.seos.access.domain.DataObject;
import com.assaabloy.seos.access.domain.SeosInputStream;
import com.assaabloy.seos.access.domain.SeosObject;
import com.assaabloy.seos.access.domain.SeosTag;
import com.assaabloy.seos.access.util.SeosException;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Dynamic authentication template (tag 7C) of GENERAL AUTHENTICATE: a challenge (81) or a cryptogram (82).
 */
public class AuthTemplate extends TlvContainer {
    public static final SeosTag TEMPLATE_TAG = new SeosTag(0x7C);
    public static final SeosTag CHALLENGE_TAG = new SeosTag(0x81);
    public static final SeosTag RESPONSE_TAG = new SeosTag(0x82);

    public AuthTemplate(List<Entry> entries) {
        super(entries);
    }

    public AuthTemplate(SeosTag tag, byte[] value) {
        // Convenience form for the usual single entry, such as one challenge under tag 81.
        this(Collections.singletonList(new Entry(tag, value)));
    }

    public static AuthTemplate parse(byte[] data) {
        SeosObject template;
        try {
            template = new SeosInputStream(data).readObject();
        } catch (IOException e) {
            throw new SeosException("Failed to read authentication template", e);
        }
        // A null result, or any outer tag other than 7C, is rejected before the entries are read.
        if (template == null || !TEMPLATE_TAG.equals(template.seosTag())) {
            throw new SeosException("Expected an authentication template (7C)");
        }
        return new AuthTemplate(readEntries(template.seosData()));
    }

    public byte[] toBytes() {
        return new DataObject(TEMPLATE_TAG, encodeEntries()).toBytes();
    }
}

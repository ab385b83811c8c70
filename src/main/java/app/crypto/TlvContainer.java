/*
 * Keeps a list of TLV entries and answers lookups by tag in list order. readEntries parses raw
 * bytes into entries for the constructor. getValue, hasTag and getText search for the first entry
 * with a matching tag, and encodeEntries writes the entries back out one after another.
 */
package app.crypto;

import com.assaabloy.seos.access.domain.DataObject;
import com.assaabloy.seos.access.domain.SeosInputStream;
import com.assaabloy.seos.access.domain.SeosObject;
import com.assaabloy.seos.access.domain.SeosTag;
import com.assaabloy.seos.access.internal.util.FluentOutputStream;
import com.assaabloy.seos.access.internal.util.HexUtils;
import com.assaabloy.seos.access.util.SeosException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * TLV entries looked up by tag.
 */
public class TlvContainer {
    private final List<Entry> entries;

    public TlvContainer(List<Entry> entries) {
        // Copies the list, so later changes to the caller's list do not reach this container.
        this.entries = new ArrayList<>(entries);
    }

    /** Reads every TLV object of the data as an entry. */
    public static List<Entry> readEntries(byte[] data) {
        List<Entry> list = new ArrayList<>();
        SeosInputStream in = new SeosInputStream(data);
        try {
            // The loop ends when readObject returns null.
            for (SeosObject object = in.readObject(); object != null; object = in.readObject()) {
                list.add(new Entry(object.seosTag(), object.seosData()));
            }
        } catch (IOException e) {
            // A read error becomes an unchecked SeosException that carries the whole input in hex.
            throw new SeosException("Failed to read TLV entries: " + HexUtils.toHex(data), e);
        }
        return list;
    }

    public boolean hasTag(SeosTag tag) {
        return getValue(tag) != null;
    }

    /** The value of the first entry with the tag, or null. */
    public byte[] getValue(SeosTag tag) {
        for (Entry entry : entries) {
            // Only the first match counts, so a later entry with the same tag is never returned by
            // any lookup.
            if (entry.seosTag().equals(tag)) {
                return entry.seosData();
            }
        }
        return null;
    }

    /** The value of the entry with the tag as UTF-8 text, or null. */
    public String getText(SeosTag tag) {
        byte[] value = getValue(tag);
        // An absent tag gives null, not an empty string.
        return value == null ? null : new String(value, StandardCharsets.UTF_8);
    }

    public byte[] encodeEntries() {
        FluentOutputStream out = new FluentOutputStream();
        for (Entry entry : entries) {
            // Entries are written in list order, each with its own tag and length.
            out.write(entry.toBytes());
        }
        return out.toByteArray();
    }

    /**
     * Entry adds nothing to DataObject; it only names the element type of the list.
     */
    public static class Entry extends DataObject {
        public Entry(SeosTag tag, byte[] value) {
            super(tag, value);
        }
    }
}

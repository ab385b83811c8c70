package com.assaabloy.seos.access.commands;

import app.crypto.TlvContainer;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.domain.DataObject;
import com.assaabloy.seos.access.domain.Metadata;
import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.domain.SeosObject;
import com.assaabloy.seos.access.domain.SeosTag;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

/**
 * The commands a session runs.
 */
public final class Commands {
    private static final int CLA_ISO = 0x00;
    private static final int CLA_PROPRIETARY = 0x80;
    private static final int INS_GET_DATA = 0xCB;
    private static final int INS_LIST_ADF = 0xA6;
    private static final SeosTag TAG_LIST = new SeosTag(0x5C);
    private static final int ADF_ENTRY_TAG = 0x61;

    private Commands() {
    }

    /**
     * GET DATA (00 CB 3F FF) of one object named in a tag list (5C). The response is the object's TLV; an empty
     * response means the object is absent.
     */
    public static <T> Command<T> getSeosObject(SeosObjects<T> object) {
        // The tag list 5C wraps the object's tag, naming what GET DATA returns.
        byte[] tagList = new DataObject(TAG_LIST, object.tag().toBytes()).toBytes();
        // P1 P2 are 3F FF, and Le 256 is written as 00.
        return command(new ApduCommand(CLA_ISO, INS_GET_DATA, 0x3F, 0xFF, tagList, 256), data -> {
            List<TlvContainer.Entry> objects = TlvContainer.readEntries(data);
            // Only the first entry is read; any further entries are ignored.
            return objects.isEmpty() ? null : object.read(objects.get(0).seosData());
        });
    }

    /**
     * LIST ADF (80 A6): P1 bit 1 asks for each ADF's metadata, bit 2 for every ADF, the administrative ones too.
     * The response holds one template (61) per ADF: its OID (06) and its metadata entries.
     */
    public static Command<Map<Oid, Metadata>> listAdf(boolean withMetadata, boolean includeAll) {
        // Example: both flags set give P1 = 3.
        int p1 = (withMetadata ? 1 : 0) | (includeAll ? 2 : 0);
        return command(new ApduCommand(CLA_PROPRIETARY, INS_LIST_ADF, p1, 0, null, 256), data -> {
            Map<Oid, Metadata> adfs = new LinkedHashMap<>();
            for (SeosObject entry : TlvContainer.readEntries(data)) {
                // Entries with other tags are skipped.
                if (entry.seosTag().tag() == ADF_ENTRY_TAG) {
                    Metadata metadata = new Metadata(entry.seosData());
                    // Keyed by OID content. A repeated OID replaces the earlier metadata but keeps
                    // its first position in the map order.
                    adfs.put(new Oid(metadata.getValue(Oid.TAG)), metadata);
                }
            }
            return adfs;
        });
    }

    private static <T> Command<T> command(ApduCommand apdu, Function<byte[], T> reader) {
        return new Command<T>() {
            @Override
            public ApduCommand apdu() {
                return apdu;
            }

            @Override
            public T parseResponse(byte[] data) {
                return reader.apply(data);
            }
        };
    }
}

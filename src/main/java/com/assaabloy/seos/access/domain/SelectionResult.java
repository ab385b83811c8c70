package com.assaabloy.seos.access.domain;

import app.crypto.TagList;
import app.crypto.TlvContainer;

import com.assaabloy.seos.access.crypto.EncryptionAlgorithm;
import com.assaabloy.seos.access.crypto.HashAlgorithm;

/**
 * The answer to a selection: the selected ADF's OID (06) when an ADF was selected, and the algorithm info (CD:
 * encryption id, hash id) its session uses; without that info AES-128 and SHA-256.
 */
public final class SelectionResult extends TlvContainer {
    /**
     * The mask keeps the low byte, read unsigned, as the tag value.
     */
    private static final SeosTag ALGORITHM_INFO = new SeosTag(TagList.TagType.ALGORITHM_INFO.getCode() & 0xFF);

    public SelectionResult(byte[] data) {
        super(readEntries(data));
    }

    public Oid oid() {
        byte[] oid = getValue(Oid.TAG);
        // Null when no ADF was selected.
        return oid == null ? null : new Oid(oid);
    }

    public EncryptionAlgorithm encryptionAlgorithm() {
        byte[] info = getValue(ALGORITHM_INFO);
        // The first byte is the encryption id; an unknown id throws SeosException.
        return info == null ? EncryptionAlgorithm.AES_128 : EncryptionAlgorithm.fromId(info[0]);
    }

    public HashAlgorithm hashAlgorithm() {
        byte[] info = getValue(ALGORITHM_INFO);
        // The second byte is the hash id.
        return info == null ? HashAlgorithm.SHA_256 : HashAlgorithm.fromId(info[1]);
    }
}

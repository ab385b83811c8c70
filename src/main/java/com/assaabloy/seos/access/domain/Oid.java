package com.assaabloy.seos.access.domain;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

import java.util.Arrays;

/**
 * An object identifier (tag 06); the name of an ADF in the Seos applet.
 */
public final class Oid extends SeosObject {
    public static final SeosTag TAG = new SeosTag(0x06);

    public Oid(byte[] encoded) {
        super(TAG, encoded);
    }

    @Override
    public boolean equals(Object other) {
        // Compares content bytes only, which lets an Oid serve as a map key in ADF listings.
        return other instanceof Oid && Arrays.equals(((Oid) other).seosData(), seosData());
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(seosData());
    }

    /** Dotted form, as Bouncy Castle reads the encoded identifier. */
    @Override
    public String toString() {
        // Empty content gives an empty string rather than being parsed.
        return seosData().length == 0 ? "" : ASN1ObjectIdentifier.getInstance(toBytes()).getId();
    }
}

/*
 * Models one key held by the endpoint, built from the OID of its ADF and that ADF's metadata. The
 * nested identifier wraps the OID and stores its string form, and only that string decides whether
 * two identifiers are equal. A key copies the label, card number, external id and readback URL out
 * of the metadata when it is built, so it never reads that Metadata object again. Two keys are
 * equal only when the identifier and all four strings match.
 */
package com.assaabloy.mobilekeys.api;

import com.assaabloy.seos.access.domain.Metadata;
import com.assaabloy.seos.access.domain.Oid;

import java.util.Objects;

/**
 * One key (credential) held by the endpoint.
 */
public class MobileKey {

    /**
     * Names the key within the endpoint.
     */
    public static class Identifier {
        private final String value;
        private final Oid oid;

        /** The key's ADF in the Seos applet; its value is the OID's dotted form. */
        public Identifier(Oid oid) {
            // The string is computed once here, so equals and hashCode compare strings rather than
            // Oid objects; two Oid instances with the same dotted form give equal identifiers. A
            // null oid throws at this call.
            this.value = oid.toString();
            this.oid = oid;
        }

        public Oid oid() {
            return oid;
        }

        public String value() {
            return value;
        }

        @Override
        public boolean equals(Object o) {
            // Only value is compared. The instanceof check also makes null and other types
            // unequal.
            return o instanceof Identifier && Objects.equals(value, ((Identifier) o).value);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(value);
        }
    }

    private final Identifier identifier;
    private final String label;
    private final String cardNumber;
    private final String externalId;
    private final String readbackUrl;

    /** A key as the Seos applet lists it: its ADF and the ADF's metadata. */
    public MobileKey(Oid oid, Metadata metadata) {
        this.identifier = new Identifier(oid);
        this.label = metadata.label();
        this.cardNumber = metadata.cardNumber();
        this.externalId = metadata.externalId();
        this.readbackUrl = metadata.readbackUrl();
    }

    public Identifier getIdentifier() {
        return identifier;
    }

    public String getLabel() {
        return label;
    }

    public String getCardNumber() {
        return cardNumber;
    }

    public String getExternalId() {
        return externalId;
    }

    public String getReadbackURL() {
        return readbackUrl;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof MobileKey)) {
            return false;
        }
        MobileKey other = (MobileKey) o;
        // Objects.equals lets any of the metadata strings be null. hashCode below hashes the same
        // five fields, so equal keys always hash alike.
        return Objects.equals(identifier, other.identifier) && Objects.equals(label, other.label)
                && Objects.equals(cardNumber, other.cardNumber) && Objects.equals(externalId, other.externalId)
                && Objects.equals(readbackUrl, other.readbackUrl);
    }

    @Override
    public int hashCode() {
        return Objects.hash(identifier, label, cardNumber, externalId, readbackUrl);
    }
}

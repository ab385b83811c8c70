package com.assaabloy.seos.access;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.SeosApduFactory;
import com.assaabloy.seos.access.domain.KeyNumber;
import com.assaabloy.seos.access.domain.Oid;
import com.assaabloy.seos.access.util.SeosConstants;

/**
 * What a session selects: the Seos applet itself, or one ADF of it by OID.
 */
public final class Select {
    private static final int CLA_PROPRIETARY = 0x80;
    private static final int INS_SELECT_ADF = 0xA5;

    private final Oid adf;

    /**
     * A null ADF stands for the plain applet select.
     */
    private Select(Oid adf) {
        this.adf = adf;
    }

    /** The Seos applet by its AID, no ADF: what a not yet personalised applet answers to. */
    public static Select selectEmptySeos() {
        return new Select(null);
    }

    /** SELECT ADF (80 A5 04, key reference in P2) by the ADF's OID. */
    public static Select extendedSelectAdf(Oid oid) {
        return new Select(oid);
    }

    ApduCommand command(KeyNumber keyNumber) {
        // The key number matters only for the ADF select; the plain applet select ignores it.
        if (adf == null) {
            return SeosApduFactory.selectAidCommand(SeosConstants.getSeosAppletAid());
        }
        // The OID bytes are the command data, and Le 256 asks for an answer of up to 256 bytes.
        return new ApduCommand(CLA_PROPRIETARY, INS_SELECT_ADF, 0x04, keyNumber.value(), adf.toBytes(), 256);
    }
}

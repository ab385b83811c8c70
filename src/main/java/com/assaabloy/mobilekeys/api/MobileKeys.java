package com.assaabloy.mobilekeys.api;

import com.assaabloy.mobilekeys.api.session.ReaderSession;
import com.assaabloy.seos.access.Select;
import com.assaabloy.seos.access.SessionParameters;
import com.assaabloy.seos.access.auth.DisabledPrivacyKeyset;
import com.assaabloy.seos.access.domain.KeyNumber;

import java.util.List;

/**
 * The endpoint's mobile keys and what it knows of itself.
 */
public interface MobileKeys {
    /** The SDK's own session with the Seos applet: its keys and endpoint data, read in the clear. */
    SessionParameters ADMIN_SESSION_PARAMS = new SessionParameters.Builder()
            .setSelection(Select.selectEmptySeos())
            .setPrivacyKeyset(new DisabledPrivacyKeyset(KeyNumber.KEY_0))
            .build();

    /**
     * Throws MobileKeysException when the keys cannot be listed; check its error code for the kind
     * of failure.
     */
    List<MobileKey> listMobileKeys() throws MobileKeysException;

    EndpointInfo getEndpointInfo() throws MobileKeysException;

    /**
     * Listeners get endpoint and key changes as the bits of MobileKeysListener's change type.
     */
    void addListener(MobileKeysListener listener);

    void removeListener(MobileKeysListener listener);

    ReaderSession openReaderSession() throws MobileKeysException;

    void scheduleReadback();
}

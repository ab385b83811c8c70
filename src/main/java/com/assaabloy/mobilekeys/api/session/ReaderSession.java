package com.assaabloy.mobilekeys.api.session;

import com.assaabloy.seos.access.apdu.ApduCommand;
import com.assaabloy.seos.access.apdu.ApduResult;

/**
 * A session in which a reader sends commands to the endpoint.
 */
public interface ReaderSession extends SessionBase {
    /**
     * Each call answers exactly one reader command with one result.
     */
    ApduResult process(ApduCommand command);
}

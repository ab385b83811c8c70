package com.assaabloy.mobilekeys.api;

import com.assaabloy.mobilekeys.api.session.ReaderSession;

import java.util.List;

/**
 * The endpoint's mobile keys and what it knows of itself.
 */
public interface MobileKeys {
    List<MobileKey> listMobileKeys() throws MobileKeysException;

    EndpointInfo getEndpointInfo() throws MobileKeysException;

    void addListener(MobileKeysListener listener);

    void removeListener(MobileKeysListener listener);

    ReaderSession openReaderSession() throws MobileKeysException;

    void scheduleReadback();
}

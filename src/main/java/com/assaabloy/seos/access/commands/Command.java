package com.assaabloy.seos.access.commands;

import com.assaabloy.seos.access.apdu.ApduCommand;

/**
 * A command of a Seos session: its plain APDU and how its response data reads.
 */
public interface Command<T> {
    ApduCommand apdu();

    /**
     * May return null, as getSeosObject does for an absent object.
     */
    T parseResponse(byte[] data);
}

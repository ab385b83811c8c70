package com.alrivo.smartLockModule;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ASLockManagerTest {
    /**
     * A new endpoint is not set up, so the start sets it up with the token; the setup server's address is one of the
     * SDK's hidden strings, so setting up fails and the key is never looked for.
     */
    @Test
    public void endpointNotSetUpIsSetUpWithTheToken() {
        // After the family line, the screen lists each delegate call with its argument, one per
        // line.
        assertEquals("family: as\nkeyIsNotFound " + Defines.ERROR_MSG_KEY_NOT_FOUND + "\nlockDidError "
                        + Defines.ERROR_MSG_INTERNAL_ERROR + "\n",
                StartApp.run("family=as orgId=42 doorId=107 reservationId=R1 token=0ABC", "", true));
    }
}

/*
 * Runs StartApp.run end to end for the sa family with a configuration carrying the encrypted key,
 * a description of the lock nearby and a Bluetooth-enabled flag, and compares the whole screen
 * text it returns.
 */
package com.alrivo.smartLockModule;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SALockManagerTest {
    /** Base64 of "MXS1y0D", AES/ECB-encrypted with Defines.ENCRYPTION_KEY. */
    private static final String KEY = "1ktbBRD/zeIJjkfg+3NK/g==";

    @Test
    public void rightKeyOpens() {
        assertEquals("family: sa\nlockIsOpening\nlockIsOpen\n",
                StartApp.run("family=sa key=" + KEY, "sa key=MXS1y0D", true));
    }

    @Test
    public void errorsAreReported() {
        // The lock's key differs from the one encrypted in KEY, so the opening starts and then
        // reports the invalid-key message.
        assertEquals("family: sa\nlockIsOpening\nlockDidError " + Defines.ERROR_MSG_KEY_INVALID + "\n",
                StartApp.run("family=sa key=" + KEY, "sa key=MXS2lkF", true));
        // fail=17 makes the lock fail with code 17, reported as ERROR_SALTO_ERROR_CODE plus 17 and
        // followed by lockIsActive.
        assertEquals("family: sa\nlockIsOpening\nlockDidError " + (Defines.ERROR_SALTO_ERROR_CODE + 17)
                + "\nlockIsActive\n", StartApp.run("family=sa key=" + KEY, "sa key=MXS1y0D fail=17", true));
        // An empty lock description means no lock nearby, so the error comes before lockIsOpening.
        assertEquals("family: sa\nlockDidError " + Defines.ERROR_MSG_BLE_NOT_FOUND_NEARBY + "\n",
                StartApp.run("family=sa key=" + KEY, "", true));
        assertEquals("family: sa\nlockDidError " + Defines.ERROR_MSG_BLE_DISABLED + "\n",
                StartApp.run("family=sa key=" + KEY, "sa key=MXS1y0D", false));
    }
}

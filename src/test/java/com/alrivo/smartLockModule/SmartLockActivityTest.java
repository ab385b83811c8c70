/*
 * Checks through StartApp.run that the screen shows an error for an unknown lock family and for an
 * hf configuration lacking its key.
 */
package com.alrivo.smartLockModule;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SmartLockActivityTest {
    @Test
    public void unknownFamilyAndMissingInputShowTheirErrors() {
        String screen = StartApp.run("family=xx", "", true);
        assertTrue(screen, screen.contains("error: unknown lock family xx"));
        screen = StartApp.run("family=hf lockName=101 specialAreas=7", "", true);
        assertTrue(screen, screen.contains("error: missing input key"));
    }
}

/*
 * Checks under Robolectric that, starting from a clipboard with no item, setting text and then
 * clearing the clipboard leaves the first clip's text empty.
 */
package com.oblevex.justinmobile.obscured;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClipboardUtilsTest {
    @Test
    public void clearClipboardWipesTheCopiedText() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(0, ClipboardUtils.getClipItemCount(context));
        ClipboardUtils.setPrimaryClipText(context, "secret");
        ClipboardUtils.clearClipboard(context);
        // Checks the text, not the item count.
        assertEquals("", ClipboardUtils.getFirstClipText(context));
    }
}

/*
 * Opens the drawing setup dialog through DialogNativeTest.openSetup, presses its buttons and reads
 * the core's call journal after each step. The first test covers the colour picker, both answers
 * of the delete confirmation, the refusal box, Help, and Cancel, which rejects the dialog and ends
 * the command. The second covers the More menu: copying the name to the clipboard, showing the
 * panel twice and closing it, Regenerate's toast, and the notes page, after which the dialog is
 * shown a second time.
 */
package com.pelvaria.ui;

import android.content.ClipboardManager;
import android.content.Context;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxHelpActivity;
import com.pelvaria.ares.CFxWebViewActivity;
import com.pelvaria.engine.CadCore;
import com.pelvaria.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DialogButtonsTest
{
    @Test
    public void colorDeleteAndHelpAnswerTheCore()
    {
        AppHost host = DialogNativeTest.openSetup();
        host.step("tap Color").step("tap color_picker_image").step("tap OK");
        assertEquals("SETUP color true 19", CadCore.GetLastCall("SETUP color"));
        host.step("tap Delete").step("tap Keep");
        assertEquals("SETUP delete 0 7", CadCore.GetLastCall("SETUP delete"));
        // Keep and Delete end the SETUP delete entry with different numbers, and confirming leads
        // to the refusal box that the next tap closes.
        host.step("tap Delete").step("tap Delete");
        assertEquals("SETUP delete 0 6", CadCore.GetLastCall("SETUP delete"));
        host.step("tap OK");   // the message box: layer 0 cannot be deleted
        assertEquals("SETUP refused 1", CadCore.GetLastCall("SETUP refused"));
        host.step("tap Help");
        assertTrue(host.top() instanceof CFxHelpActivity);
        host.step("back").step("tap Cancel");
        assertNotNull(CadCore.GetLastCall("CFxJavaDialog.rejected"));
        assertNotNull(CadCore.GetLastCall("CFxReactor.OnCommandEnded _DOCINIT"));
    }

    @Test
    public void popupMenuActions()
    {
        AppHost host = DialogNativeTest.openSetup();
        host.step("tap More").step("pick Copy name");
        ClipboardManager cm = (ClipboardManager) CFxApplication.GetApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("0", cm.getPrimaryClip().getItemAt(0).getText().toString());
        host.step("tap More").step("pick Show in panel").step("tap More").step("pick Show in panel");
        // Each pick of Show in panel must report one visibility change, so two picks give two
        // entries.
        assertEquals(2, CadCore.GetCalls("CFxDockWidgetFrame.OnVisibilityChanged").size());
        host.step("tap id_dockwidget_close");
        assertTrue(CadCore.GetLastCall("CFxDockWidgetFrame.OnVisibilityChanged").endsWith(" false"));
        host.step("tap More").step("pick Regenerate");
        assertTrue(host.output().contains("[toast] Regenerated"));
        host.step("tap More").step("pick Notes").step("tap Help");
        assertTrue(host.top() instanceof CFxWebViewActivity);
        host.step("back").step("tap OK").step("tap Cancel");
        assertEquals(2, CadCore.GetCalls("CFxJavaDialog.showEvent 0x10001").size());   // shown again after the notes
    }
}

package com.pelvaria.ares;

import android.content.Intent;

import com.pelvaria.FromStart;
import com.pelvaria.engine.CadCore;
import com.pelvaria.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DocumentCloseTest
{
    @Test
    public void backPropertiesSaveShareAndClose()
    {
        AppHost host = FromStart.toSampleDrawing();
        CFxDocumentActivity doc = DocumentSteps.doc(host);

        // back inside a command cancels it and keeps the drawing open
        host.step("tap Draw").step("tap Line").step("back");
        assertEquals("MessageLoop result -5002 ", CadCore.GetLastCall("MessageLoop result"));
        assertTrue(host.top() == doc);

        // the properties panel button
        host.step("tap btn_propertieswindow");
        assertEquals("OnCommand ^C^C_PROPERTIES\\n", CadCore.GetLastCall("OnCommand"));
        assertTrue(host.output().contains("[toast] Editing objects is not available in simple mode."));

        // save: the drawing is written and the browser hears of it
        DocumentMenuTest.menu(host, "Save");
        assertNotNull(CadCore.GetLastCall("CFxReactor.OnDrawingSaved"));

        // a picked point, then close: the result with the points goes back to the caller
        host.step("tap Line");
        DocumentSteps.tap(host, 30, 40);
        host.step("tap command_bar_ok").step("back");
        FromStart.expect(host, CFxFileBrowser.class);
        Intent result = shadowOf(doc).getResultIntent();
        assertNotNull(result);
        assertEquals("30,40,0", result.getStringExtra("result"));
    }
}

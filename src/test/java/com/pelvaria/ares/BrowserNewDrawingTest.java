/*
 * Drives the New button of the file browser. Picking a template opens the drawing view with a
 * new-drawing command in the folder shown and copies the template out of the assets. The
 * no-template choices set the core's MEASUREMENT variable and the out value of GetTemplatePath,
 * and Cancel leaves the browser with no command sent.
 */
package com.pelvaria.ares;

import com.pelvaria.FromStart;
import com.pelvaria.engine.CadCore;
import com.pelvaria.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** New drawing: the template choice of the file browser's New button. */
@RunWith(RobolectricTestRunner.class)
public class BrowserNewDrawingTest
{
    @Test
    public void aTemplateStartsANewDrawingInTheFolderShown() throws Exception
    {
        AppHost host = FromStart.toBrowser();
        host.step("tap Drawings").step("tap New").step("pick standardiso.dwt");
        FromStart.expect(host, CFxDocumentActivity.class);
        CFxApplication app = CFxApplication.GetApplication();
        // The command text ends in a newline, as the commands posted elsewhere in these tests do.
        assertEquals("_SMARTNEW\n", host.top().getIntent().getStringExtra("command"));
        assertEquals(app.GetDrawingPath(), host.top().getIntent().getStringExtra("folder"));
        assertNotNull(CadCore.GetLastCall("CFxJNIEntryPoint.getTemplatePath"));
        assertEquals(new File(app.GetDrawingPath(), "Drawing1.dwg").getAbsolutePath(), CadCore.GetDrawingPath());

        File copied = new File(app.getExternalCacheDir(), "Templates/english/standardiso.dwt");
        try (InputStream asset = app.getAssets().open("Templates/english/standardiso.dwt"))
        {
            // The buffer is sized by the copy, so the asset must fill it in one read and then be
            // at its end: equal length first, then equal bytes.
            byte[] expected = new byte[(int) copied.length()];
            assertEquals(expected.length, asset.read(expected));
            assertEquals(-1, asset.read());
            assertArrayEquals(expected, Files.readAllBytes(copied.toPath()));
        }
    }

    @Test
    public void withoutATemplateTheChoiceSetsTheUnitsAndCancelStartsNothing()
    {
        AppHost host = FromStart.toBrowser();
        CFxFileBrowser browser = (CFxFileBrowser) host.top();
        host.step("tap Drawings").step("tap New").step("pick No template (imperial)");
        assertEquals("0", CadCore.GetVariable("MEASUREMENT"));
        // A one-slot array that GetTemplatePath writes its second result into.
        int[] withoutTemplate = new int[1];
        assertEquals("", browser.GetTemplatePath(withoutTemplate));
        // Imperial gives MEASUREMENT 0 and a slot value of 1; metric below gives 1 and 0.
        assertEquals(1, withoutTemplate[0]);
        host.step("back");

        host.step("tap New").step("pick No template (metric)");
        assertEquals("1", CadCore.GetVariable("MEASUREMENT"));
        assertEquals("", browser.GetTemplatePath(withoutTemplate));
        assertEquals(0, withoutTemplate[0]);
        host.step("back");

        int opened = CadCore.GetCalls("OnCommand").size();
        host.step("tap New").step("pick Cancel");
        assertTrue(host.top() instanceof CFxFileBrowser);
        // Cancel added no OnCommand call.
        assertEquals(opened, CadCore.GetCalls("OnCommand").size());
    }
}

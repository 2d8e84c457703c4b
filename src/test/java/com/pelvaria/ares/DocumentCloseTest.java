/*
 * Checks the ways out of the document activity. Back inside a command cancels it, and the
 * properties button is refused in simple mode. Picked points return to the caller as a result. A
 * drawing opened from another app loses its cache copy on close. A failed write-back is reported
 * as cancelled. Save as lists the new file, and pack and share reaches the share chooser.
 */
package com.pelvaria.ares;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import com.pelvaria.FromStart;
import com.pelvaria.engine.CadCore;
import com.pelvaria.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DocumentCloseTest
{
    @Test
    public void backPropertiesShareAndClose()
    {
        AppHost host = FromStart.toSampleDrawing();
        CFxDocumentActivity doc = DocumentSteps.doc(host);

        // back inside a command cancels it and keeps the drawing open
        host.step("tap Draw").step("tap Line").step("back");
        // -5002 is the cancel result, and the same document activity must stay on top.
        assertEquals("MessageLoop result -5002 ", CadCore.GetLastCall("MessageLoop result"));
        assertTrue(host.top() == doc);

        // the properties panel button
        host.step("tap btn_propertieswindow");
        assertEquals("OnCommand ^C^C_PROPERTIES\\n", CadCore.GetLastCall("OnCommand"));
        assertTrue(host.output().contains("[toast] Editing objects is not available in simple mode."));

        // a picked point, then close: the result with the points goes back to the caller
        host.step("tap Line");
        // One tapped point; the result later reads "30,40,0", as x, y and a zero z.
        DocumentSteps.tap(host, 30, 40);
        host.step("tap command_bar_ok").step("back");
        FromStart.expect(host, CFxFileBrowser.class);
        // The document's result intent, which carries the picked points back once the browser is
        // shown.
        Intent result = shadowOf(doc).getResultIntent();
        assertNotNull(result);
        assertEquals("30,40,0", result.getStringExtra("result"));
    }

    @Test
    public void closingADrawingFromAnotherAppRemovesItsCacheCopy() throws Exception
    {
        // The sent drawing lives in the app's cache folder and is opened through a file URI.
        File sent = StartupTest.write(new File(RuntimeEnvironment.getApplication().getCacheDir(), "sent.dwg"));
        AppHost host = new AppHost().launch(new Intent(Intent.ACTION_VIEW, Uri.fromFile(sent))
                .setClassName(RuntimeEnvironment.getApplication(), CFxStartupActivity.class.getName()));
        host.step("tap Accept");
        // Backs past any screens shown after Accept until the document is on top.
        while (!(host.top() instanceof CFxDocumentActivity))
            host.step("back");
        // The working copy is expected in the "local" folder built by makeFullPath(2, ...).
        File copy = new File(CFxJNIEntryPoint.makeFullPath(2, "local"), "sent.dwg");
        assertTrue(copy.isFile());
        // Closing removes the working copy but leaves the sender's file in place.
        host.step("back");
        assertFalse(copy.exists());
        assertTrue(sent.isFile());
    }

    /** A drawing that another app sent to edit is written back on save; a write that fails is not reported as saved. */
    @Test
    public void aDrawingSentToEditThatCannotBeWrittenBackIsNotReportedSaved() throws Exception
    {
        Application app = RuntimeEnvironment.getApplication();
        File sent = StartupTest.write(new File(app.getCacheDir(), "edit.dwg"));
        Uri uri = Uri.parse("content://com.pelvaria.test.sender/edit.dwg");
        // Reads of the content URI serve the drawing's bytes, while every write to it throws.
        // Writing the drawing back therefore always fails.
        shadowOf(app.getContentResolver()).registerInputStream(uri, new FileInputStream(sent));
        shadowOf(app.getContentResolver()).registerOutputStream(uri, new OutputStream()
        {
            @Override
            public void write(int b) throws IOException
            {
                throw new IOException("no space left on the sender's device");
            }
        });
        AppHost host = new AppHost().launch(new Intent(Intent.ACTION_EDIT).setDataAndType(uri, "application/acad")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION));
        host.step("tap Accept");
        // Backs until the document or startup screen is on top, or nothing is left.
        while (host.top() != null && !(host.top() instanceof CFxDocumentActivity) && !(host.top() instanceof CFxStartupActivity))
            host.step("back");
        CFxDocumentActivity doc = DocumentSteps.doc(host);
        CadCore.PostBehindCheck("_-LAYER\n_NEW\n\"Walls\"\n\n");   // a change, so that Save is enabled
        host.settle();
        DocumentMenuTest.menu(host, "Save");
        // The core still reports the save, yet the failed write-back must leave the result code
        // RESULT_CANCELED.
        assertNotNull(CadCore.GetLastCall("CFxReactor.OnDrawingSaved"));
        host.step("back");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(doc).getResultCode());
    }

    @Test
    public void aDrawingSavedUnderANewNameIsListedInTheBrowser()
    {
        AppHost host = FromStart.toSampleDrawing();
        DocumentMenuTest.menu(host, "Save as");
        // Replaces the Sample.dwg text in the name field with Copy.dwg.
        host.step("type Sample.dwg Copy.dwg").step("tap OK");
        String saved = CadCore.GetLastCall("CFxReactor.OnDrawingSaved");
        assertTrue(saved, saved.endsWith("/Samples/Copy.dwg"));
        host.step("back");
        FromStart.expect(host, CFxFileBrowser.class);
        com.pelvaria.filebrowser.CFxFileList list = CFxApplication.GetApplication().GetBrowser().GetFileList();
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < list.getCount(); i++)
            names.append(list.getItem(i).GetDisplayName()).append(';');
        // The Samples folder comes first, then the files with Copy.dwg before Sample.dwg, each
        // name followed by ';'.
        assertEquals("Samples;Copy.dwg;Sample.dwg;", names.toString());
    }

    /** Pack and share (refused while unlicensed) packs the drawing and waits for the share chooser. */
    @Test
    public void packAndShareReachesTheChooser()
    {
        AppHost host = FromStart.toSampleDrawing();
        com.pelvaria.engine.CadCore.PostBehindCheck("_PACKANDSHARE\n");
        host.settle();
        String out = host.output();
        // The host logs that an intent went to another app and that it is a chooser.
        assertTrue(out, out.contains("[host] intent for another app") && out.contains("android.intent.action.CHOOSER"));
        // The shared file is a zip named after the drawing.
        assertTrue(CadCore.GetLastCall("CFxJNIEntryPoint.ShareFile").endsWith("/Sample.zip"));
    }
}

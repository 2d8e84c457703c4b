/*
 * Exercises the row menus of the local list, opened either by btnDbxUpload or by clicking an
 * item's m_Menu view. AppHost steps then pick entries, type names and confirm dialogs, and files
 * on disk and rows in the list are checked afterwards. ToSamples reaches the browser and records
 * the Samples folder and its Sample.dwg for the assertions. Sharing actions are checked through
 * Chosen, which takes the next started activity and unwraps the intent inside the chooser.
 */
package com.pelvaria.filebrowser;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.pelvaria.FromStart;
import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxDocumentActivity;
import com.pelvaria.ares.R;
import com.pelvaria.engine.CadCore;
import com.pelvaria.host.AppHost;
import com.pelvaria.licensing.android.utils.LicensingAndroidUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The menus of the local file list: a drawing's, a folder's, an image's or PDF's. */
@RunWith(RobolectricTestRunner.class)
public class BrowserDrawingMenuTest
{
    private File m_Samples;
    private File m_Sample;

    /** FileProvider keeps the roots it read first; each test has new folders (Robolectric's). */
    @Before
    public void ForgetFileProviderRoots() throws Exception
    {
        // sCache is FileProvider's private static map of authorities to path strategies; emptying
        // it makes the next Uri lookup read this run's roots.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    private AppHost ToSamples()
    {
        AppHost host = FromStart.toBrowser();
        // The paths are taken after toBrowser because the drawing folder comes from the running
        // application.
        m_Samples = new File(CFxApplication.GetApplication().GetDrawingPath(), "Samples");
        m_Sample = new File(m_Samples, "Sample.dwg");
        return host;
    }

    @Test
    public void saveACopyAsAsksBeforeReplacingAnExistingFile() throws Exception
    {
        AppHost host = ToSamples();
        host.step("tap Drawings").step("tap Samples");
        host.step("tap btnDbxUpload").step("pick Save a copy as...").step("type Sample.dwg Copy").step("tap OK");
        File copy = new File(m_Samples, "Copy.dwg");
        // The copy has the original's bytes exactly.
        assertArrayEquals(Files.readAllBytes(m_Sample.toPath()), Files.readAllBytes(copy.toPath()));

        // Giving the copy different bytes lets the test tell whether the second save replaced it
        // before confirmation.
        Files.write(copy.toPath(), "old".getBytes("UTF-8"));
        host.step("tap btnDbxUpload").step("pick Save a copy as...").step("type Sample.dwg Copy").step("tap OK").step("print");
        assertTrue(host.output().contains("The file Copy.dwg already exists. Overwrite it?"));
        // Until OK is tapped the old content remains, so the question comes before any write.
        assertEquals("old", new String(Files.readAllBytes(copy.toPath()), "UTF-8"));
        host.step("tap OK");
        assertArrayEquals(Files.readAllBytes(m_Sample.toPath()), Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void renameSkipsAnEmptyNameAndOffersAnotherNameForAnExistingOne() throws Exception
    {
        AppHost host = ToSamples();
        BrowserBrowseTest.Write(new File(m_Samples, "Copy.dwg"));
        host.step("tap Drawings").step("tap Samples");
        // Index 2 is Sample.dwg: row 0 is the folder name and row 1 is Copy.dwg.
        CFxFileBrowserItem sample = BrowserBrowseTest.Browser().GetFileList().getItem(2);

        // an empty name: the dialog closes and nothing happens
        sample.m_Menu.performClick();
        // Clicking m_Menu opens that row's menu; settle lets it appear before the pick step.
        host.settle();
        host.step("pick Rename").step("type Sample.dwg").step("tap OK").step("print");
        assertFalse(host.output().contains("File exists"));
        assertTrue(m_Sample.isFile());

        sample.m_Menu.performClick();
        host.settle();
        host.step("pick Rename").step("type Sample.dwg Copy").step("tap OK").step("print");
        assertTrue(host.output().contains("A file named Copy.dwg already exists. Replace it or choose another name."));
        // Choosing Rename in the conflict dialog asks again, and the second name gives Plan.dwg,
        // while Copy.dwg keeps the content Write gave it.
        host.step("tap Rename").step("type Copy.dwg Plan").step("tap OK");
        assertFalse(m_Sample.exists());
        assertEquals("Copy.dwg", new String(Files.readAllBytes(new File(m_Samples, "Copy.dwg").toPath()), "UTF-8"));
        assertTrue(new File(m_Samples, "Plan.dwg").isFile());
        assertEquals(Arrays.asList("Samples", "Copy.dwg", "Plan.dwg"), BrowserBrowseTest.Names());
    }

    @Test
    public void sendToAndOpenWithHandOverAFileProviderUri()
    {
        AppHost host = ToSamples();
        host.step("tap Drawings").step("tap Samples");
        host.step("tap btnDbxUpload");
        host.pick("Send to...");
        Intent send = Chosen();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("application/acad", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The authority is the package name plus .fileprovider, so the file is handed over as a
        // FileProvider content Uri, not a file path.
        assertEquals(RuntimeEnvironment.getApplication().getPackageName() + ".fileprovider", stream.getAuthority());
        assertTrue(stream.getPath().endsWith("/Samples/Sample.dwg"));
        host.settle();

        host.step("tap btnDbxUpload");
        host.pick("Open with...");
        Intent view = Chosen();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        // Open with passes the same Uri as Send to and sets the read-grant flag so the receiving
        // app can open it.
        assertEquals(stream, view.getData());
        assertTrue((view.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        host.settle();
    }

    @Test
    public void sharedFilesGetTheirTypeByTheExtension() throws Exception
    {
        AppHost host = ToSamples();
        // The cases are a lower-case dxf, an upper-case DWG (so the extension is matched without
        // regard to case), and a name with no extension, which falls back to
        // application/octet-stream.
        String[][] cases = { { "plan.dxf", "application/dxf" }, { "PLAN.DWG", "application/acad" }, { "notes", "application/octet-stream" } };
        for (String[] c : cases)
        {
            File f = new File(m_Samples, c[0]);
            BrowserBrowseTest.Write(f);
            // Each ShareFile call starts one chooser, which Chosen consumes at once, so the loop
            // checks one type per case.
            CFxApplication.GetApplication().ShareFile(f.getAbsolutePath(), false, R.string.send_to_title, Intent.ACTION_SEND);
            assertEquals(c[0], c[1], Chosen().getType());
        }
        host.settle();
    }

    @Test
    public void packAndShareOpensTheDrawingAndIsRefusedWithoutALicence()
    {
        AppHost host = ToSamples();
        // The licence is expired here, so the feature must be refused.
        assertTrue(LicensingAndroidUtils.getInstance().isExpired());
        host.step("tap Drawings").step("tap Samples");
        host.step("tap btnDbxUpload").step("pick Pack and share");
        FromStart.expect(host, CFxDocumentActivity.class);
        // Pack and share first opens the drawing in the document activity, passing an _OPEN
        // command with its absolute path and a trailing newline.
        assertEquals("_OPEN " + m_Sample.getAbsolutePath() + "\n", host.top().getIntent().getStringExtra("command"));
        assertTrue(host.output().contains("[toast] This feature is not available."));
        // No OnCommand call sent to the engine may name PACKANDSHARE, so the refusal comes before
        // the command is issued.
        for (String call : CadCore.GetCalls("OnCommand"))
            assertFalse(call, call.contains("PACKANDSHARE"));
    }

    @Test
    public void deleteAsksFirst()
    {
        AppHost host = ToSamples();
        host.step("tap Drawings").step("tap Samples");
        // Cancel leaves the file; only OK deletes it and removes its row, leaving just the
        // folder-name row.
        host.step("tap btnDbxUpload").step("pick Delete").step("tap Cancel");
        assertTrue(m_Sample.isFile());
        host.step("tap btnDbxUpload").step("pick Delete").step("tap OK");
        assertFalse(m_Sample.exists());
        assertEquals(Arrays.asList("Samples"), BrowserBrowseTest.Names());
    }

    @Test
    public void aFolderIsDeletedWithAllItHolds() throws Exception
    {
        AppHost host = ToSamples();
        File deep = new File(m_Samples, "inner");
        assertTrue(deep.mkdirs());
        BrowserBrowseTest.Write(new File(deep, "deep.dwg"));
        // In Drawings the row after the folder name is Samples, so this menu belongs to the
        // folder.
        host.step("tap Drawings").step("tap btnDbxUpload").step("pick Delete").step("print");
        assertTrue(host.output().contains("Delete the folder Samples and everything in it?"));
        host.step("tap OK");
        // The folder is removed together with its nested inner folder and file.
        assertFalse(m_Samples.exists());
        assertEquals(Arrays.asList("Drawings"), BrowserBrowseTest.Names());
    }

    @Test
    public void theMenuOfAPdfSendsOpensWithAndDeletes() throws Exception
    {
        AppHost host = ToSamples();
        File pdf = new File(m_Samples, "plan.pdf");
        BrowserBrowseTest.Write(pdf);
        host.step("tap Drawings").step("tap Samples");
        // Row 1 is plan.pdf, listed ahead of Sample.dwg.
        CFxFileBrowserItem item = BrowserBrowseTest.Browser().GetFileList().getItem(1);
        assertEquals("plan.pdf", item.GetDisplayName());

        item.m_Menu.performClick();
        host.settle();
        host.step("print");
        String menu = host.output();
        assertTrue(menu, menu.contains("\"Send to...\"") && menu.contains("\"Open with...\"") && !menu.contains("\"Rename\""));
        host.pick("Open with...");
        assertEquals(Intent.ACTION_VIEW, Chosen().getAction());
        host.settle();

        item.m_Menu.performClick();
        host.settle();
        host.step("pick Delete").step("tap OK");
        assertFalse(pdf.exists());
        // Deleting the PDF leaves the drawing beside it untouched.
        assertTrue(m_Sample.exists());
    }

    /** The intent inside the chooser the app has just started. */
    static Intent Chosen()
    {
        Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // Fails unless the next started activity is a chooser; each call consumes one started
        // activity, so calls must follow the order in which the app started them.
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }
}

/*
 * Drives the app from a cold launch through its first screens. Each test builds a new AppHost,
 * steps through the privacy statement and any screens in between, and checks the core's logged
 * calls or the top activity. Acceptance of the privacy statement and the quick tour's box carry
 * over into a second launch in the same test, so the order of steps matters. Files sent by other
 * apps are written to the cache directory first and handed in as VIEW intents.
 */
package com.pelvaria.ares;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.pelvaria.FromStart;
import com.pelvaria.engine.CadCore;
import com.pelvaria.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** The start-up jobs: launch, a drawing sent by another app, the quick tour. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest
{
    @Test
    public void launchShowsThePrivacyStatementOnceAndListsTheSamples()
    {
        // A fresh launch starts on the privacy statement, and the core's start is logged only
        // after Accept.
        AppHost host = new AppHost().launch();
        FromStart.expect(host, CFxPrivacyStartupActivity.class);
        host.step("tap Accept");
        assertNotNull(CadCore.GetLastCall("OnApplicationStarted"));

        // The second launch in the same test must not show the statement again.
        AppHost again = new AppHost().launch();
        assertFalse(again.top() instanceof CFxPrivacyStartupActivity);
        // Steps back through whatever screens come up until the browser is on top.
        while (!(again.top() instanceof CFxFileBrowser))
            again.step("back");
        again.step("tap Drawings").step("print");
        assertTrue(again.output().contains("\"Samples\""));
    }

    @Test
    public void decliningThePrivacyStatementEndsTheStart()
    {
        AppHost host = new AppHost().launch();
        host.step("tap Decline");
        // Declining leaves no activity on top.
        assertEquals(null, host.top());
    }

    @Test
    public void aDrawingSentByAnotherAppIsCopiedAndOpened() throws IOException
    {
        File sent = write(new File(RuntimeEnvironment.getApplication().getCacheDir(), "sent.dwg"));
        // A content URI from the app's own FileProvider, whose authority is the package name plus
        // ".fileprovider".
        Uri uri = FileProvider.getUriForFile(RuntimeEnvironment.getApplication(),
                RuntimeEnvironment.getApplication().getPackageName() + ".fileprovider", sent);
        // The read grant is added so the receiving side may open the content URI.
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/acad")
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        AppHost host = new AppHost().launch(view);
        host.step("tap Accept");
        // The loop also stops on null, so an app that closes does not loop forever, and expect
        // then fails instead.
        while (host.top() != null && !(host.top() instanceof CFxDocumentActivity) && !(host.top() instanceof CFxStartupActivity))
            host.step("back");
        FromStart.expect(host, CFxDocumentActivity.class);
        String open = CadCore.GetLastCall("OnCommand");
        // The opened path lies under /local/, which shows the drawing was copied before the _OPEN
        // command.
        assertTrue(open, open.contains("_OPEN") && open.contains("/local/sent.dwg"));
    }

    @Test
    public void aDrawingSentWhileTheBrowserIsOpenIsOpened() throws IOException
    {
        AppHost browser = FromStart.toBrowser();
        File sent = write(new File(RuntimeEnvironment.getApplication().getCacheDir(), "later.dxf"));
        // A file URI aimed straight at the start-up activity, as another app's intent would be.
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(sent))
                .setClassName(RuntimeEnvironment.getApplication(), CFxStartupActivity.class.getName());

        // A second host is launched while the first still shows the browser.
        new AppHost().launch(view);
        String open = CadCore.GetLastCall("OnCommand");
        assertTrue(String.valueOf(open), open != null && open.contains("/local/later.dxf"));
    }

    @Test
    public void aFileOfAnotherTypeIsRefused() throws IOException
    {
        File sent = write(new File(RuntimeEnvironment.getApplication().getCacheDir(), "notes.txt"));
        Intent view = new Intent(Intent.ACTION_VIEW, Uri.fromFile(sent))
                .setClassName(RuntimeEnvironment.getApplication(), CFxStartupActivity.class.getName());

        AppHost host = new AppHost().launch(view);
        host.step("print");
        String shown = host.output();
        assertTrue(shown, shown.contains(RuntimeEnvironment.getApplication().getString(R.string.unsupported_file_type)));
        // Tapping the back button, found by its localized text, ends the start.
        host.step("tap " + RuntimeEnvironment.getApplication().getString(R.string.back));
        assertEquals(null, host.top());
        // No OnCommand was logged, so the refused file never reached the core.
        assertEquals(null, CadCore.GetLastCall("OnCommand"));
    }

    @Test
    public void theQuickTourShowsOnFirstStartUntilItsBoxIsCleared()
    {
        AppHost host = new AppHost().launch();
        host.step("tap Accept");
        while (!(host.top() instanceof CFxFirstRunActivity))
            host.step("back");
        // Clearing showOnStart and confirming stores false in the core's preference.
        host.step("tap showOnStart").step("tap OK");
        assertEquals("false", CadCore.GetPreference("Touch.ShowQuicktourOnStartup"));

        AppHost again = new AppHost().launch();
        // At most four backs: the quick tour must not appear on any screen before the browser.
        for (int i = 0; i < 4 && !(again.top() instanceof CFxFileBrowser); i++)
        {
            assertFalse(again.top() instanceof CFxFirstRunActivity);
            again.step("back");
        }
    }

    /**
     * Writes a short ASCII text into the file and returns that file so it can be used inline.
     */
    static File write(File f) throws IOException
    {
        try (FileOutputStream out = new FileOutputStream(f))
        {
            out.write("AC1032 drawing".getBytes("US-ASCII"));
        }
        return f;
    }
}

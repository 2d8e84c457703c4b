/*
 * Drives the file browser's Dropbox entry under Robolectric, where the Dropbox SDK cannot reach
 * its hosts. With no token, tapping Dropbox starts the SDK's sign-in activity, and backing out
 * leaves the account unlinked. With an access token written to the app's preferences beforehand,
 * the tap lists through the Dropbox content provider instead, and the listing fails, leaving only
 * its header row. A drawing added to that list by hand cannot be downloaded, so its send action
 * must not open a share chooser.
 */
package com.pelvaria.filebrowser;

import com.dropbox.core.v2.files.FileMetadata;
import com.pelvaria.FromStart;
import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxFileBrowser;
import com.pelvaria.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Dropbox, on the served SDK, which names its own hosts: there is no network here. */
@RunWith(RobolectricTestRunner.class)
public class DropboxTest
{
    @Test
    public void linkStartsTheSdksSignIn()
    {
        AppHost host = FromStart.toBrowser();
        host.step("tap Dropbox");
        assertTrue(host.output().contains("started AuthActivity"));
        host.step("back");
        // Backing out of the sign-in before it completes must leave IsLinked false, since this
        // test never stored a token.
        assertFalse(((CFxFileBrowser) host.top()).GetDropbox().IsLinked());
    }

    private static AppHost listedWithStoredToken()
    {
        CFxApplication app = (CFxApplication) RuntimeEnvironment.getApplication();
        // The token is written to the package's ".DBX" preferences before the browser is reached
        // and Dropbox is tapped, so the tap lists files rather than signing in; commit writes
        // synchronously.
        app.getSharedPreferences(app.GetPackageName() + ".DBX", 0).edit().putString("access-token", "stored").commit();
        AppHost host = FromStart.toBrowser();
        host.step("tap Dropbox");
        return host;
    }

    @Test
    public void theListingFailsForWantOfTheNetwork()
    {
        AppHost host = listedWithStoredToken();
        CFxFileList list = ((CFxFileBrowser) host.top()).GetFileList();
        assertTrue(list.GetProvider() instanceof CFxDropBoxContentProvider);
        assertEquals(1, list.getCount());   // the header only
    }

    @Test
    public void aFileThatCannotBeDownloadedIsNotSent()
    {
        AppHost host = listedWithStoredToken();
        FileMetadata md = FileMetadata.newBuilder("House.dwg", "id:house", new Date(), new Date(), "0123456789abc", 12)
                .withPathLower("/house.dwg").withPathDisplay("/House.dwg").build();
        CFxDropBoxDrawing house = new CFxDropBoxDrawing(md);
        ((CFxFileBrowser) host.top()).GetFileList().add(house);
        // Lets pending UI work run so the added row exists before its menu action is invoked.
        host.settle();
        // Called only to consume what has been printed so far, so the CHOOSER check below judges
        // the send action's output alone.
        host.output();
        house.OnMenuAction(2);   // Send to...
        host.settle();
        assertFalse(host.output().contains("CHOOSER"));
    }
}

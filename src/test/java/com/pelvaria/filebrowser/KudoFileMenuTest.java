/*
 * Exercises a Kudo drawing's file menu, each test starting from KudoSteps.inStorage and then
 * inspecting the server's folder on disk. Delete moves the file into the server's .trash and drops
 * it from the printed list. Saving locally a file already removed on the server writes nothing to
 * the drawing path. Send a link opens a share chooser, and the shared URL serves the original
 * bytes. Both sync tests start from editedOffline, which makes the file available offline,
 * overwrites the cached copy with EDITED and marks it offlineModified.
 */
package com.pelvaria.filebrowser;

import android.widget.EditText;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxFileAttributes;
import com.pelvaria.host.AppHost;
import com.pelvaria.kudoserver.KudoServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class KudoFileMenuTest
{
    /**
     * Differs from KudoSteps.HOUSE, so the sync tests can tell which version ended up in which
     * server file.
     */
    static final byte[] EDITED = "AC1032 house drawing, edited offline".getBytes(StandardCharsets.US_ASCII);

    @Test
    public void deletes() throws Exception
    {
        AppHost host = KudoSteps.inStorage();
        KudoSteps.menu(host, "house.dwg", "Delete");
        assertFalse(KudoSteps.file("Storage/alice/house.dwg").exists());
        assertTrue(KudoSteps.file(".trash/house.dwg").isFile());
        assertFalse(host.step("print").output().contains("house.dwg"));
    }

    /** A file gone from the cloud is not saved locally. */
    @Test
    public void savesNothingLocalOfAFileGoneFromTheCloud() throws Exception
    {
        AppHost host = KudoSteps.inStorage();
        // Removing the server's file after it was listed leaves the row in place but makes the
        // later download fail.
        assertTrue(KudoSteps.file("Storage/alice/house.dwg").delete());
        KudoSteps.menu(host, "house.dwg", "Save to my local files").step("tap OK");
        assertFalse(new File(CFxApplication.GetApplication().GetDrawingPath(), "house.dwg").exists());
    }

    /** The link goes to a share chooser, and it serves the file. */
    @Test
    public void sendsALink() throws Exception
    {
        AppHost host = KudoSteps.inStorage();
        String out = KudoSteps.menu(host, "house.dwg", "Send a link").output();
        String id = KudoServerStandIn.IdOf("Storage/alice/house.dwg");
        // Both the chooser intent and the link request must be present; the printed output serves
        // as the failure message.
        assertTrue(out, out.contains("android.intent.action.CHOOSER") && KudoServerStandIn.Requests().contains("GET /files/" + id + "/link"));
        try (InputStream in = new URL(KudoServerStandIn.URL + "/shared/" + id).openStream())
        {
            assertArrayEquals(KudoSteps.HOUSE, readAll(in));
        }
    }

    /** Offline, then edited offline: "Sync with cloud" uploads this version with an edit session. */
    @Test
    public void makesAvailableOfflineAndSyncs() throws Exception
    {
        AppHost host = editedOffline();
        // Afterwards the server file must hold EDITED, the offlineModified attribute must read
        // "false" again, and no file session may remain open on the server.
        KudoSteps.menu(host, "house.dwg", "Sync with cloud").step("pick Upload this version to the cloud");
        assertArrayEquals(EDITED, Files.readAllBytes(KudoSteps.file("Storage/alice/house.dwg").toPath()));
        assertEquals("false", CFxFileAttributes.getInstance().getxattr(KudoSteps.cached("house.dwg").getPath(), "offlineModified"));
        assertTrue(KudoServerStandIn.FileSessions().isEmpty());
    }

    /** "Upload as a new file" under a name the cloud has: Rename asks for a new name, which is then used. */
    @Test
    public void syncUploadsAsNewUnderTheNewName() throws Exception
    {
        AppHost host = editedOffline();
        // Uploading as a new file under a name that already exists ends in Rename, which shows a
        // text box holding house.dwg; that is why the box is found by that text.
        KudoSteps.menu(host, "house.dwg", "Sync with cloud").step("pick Upload as a new file").step("tap OK").step("tap Rename");
        ((EditText) host.find("house.dwg")).setText("house2.dwg");
        host.step("tap OK");
        assertArrayEquals(EDITED, Files.readAllBytes(KudoSteps.file("Storage/alice/house2.dwg").toPath()));
        // The server's original file must keep its first content, proving the upload went only to
        // the new name.
        assertArrayEquals(KudoSteps.HOUSE, Files.readAllBytes(KudoSteps.file("Storage/alice/house.dwg").toPath()));
    }

    private static AppHost editedOffline() throws Exception
    {
        AppHost host = KudoSteps.inStorage();
        // Before it is overwritten, the cached copy left by the menu download must equal the
        // server's bytes.
        KudoSteps.menu(host, "house.dwg", "Make available offline");
        File cached = KudoSteps.cached("house.dwg");
        assertArrayEquals(KudoSteps.HOUSE, Files.readAllBytes(cached.toPath()));
        // what an offline save leaves (CFxAresKudoConnection.SyncAreskudoFile without network)
        Files.write(cached.toPath(), EDITED);
        // Together with the changed bytes, this attribute is the state the sync tests start from;
        // after an upload it is expected back as "false".
        CFxFileAttributes.getInstance().setxattr(cached.getPath(), "offlineModified", "true");
        return host;
    }

    private static byte[] readAll(InputStream in) throws java.io.IOException
    {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int n;
        // Copies at most 1024 bytes per pass until read signals end of stream with -1.
        while ((n = in.read(buffer)) > 0)
            out.write(buffer, 0, n);
        return out.toByteArray();
    }
}

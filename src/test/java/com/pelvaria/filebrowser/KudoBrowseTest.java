/*
 * Browses Kudo folders served by KudoServerStandIn after KudoSteps has logged in. The first test
 * opens the storages list and checks that the account appears as an integration entry carrying the
 * server's id, type and icon. It also checks that the icon is written to the user cache. It then
 * restarts the server so that earlier sessions are gone, and checks that entering the storage
 * still lists its files. The second test checks a drawing's id, size, date and owner against the
 * server's files. It checks that the thumbnail is requested and cached as <id>.THUMB, and that
 * entering and leaving a subfolder requests that folder and restores the parent listing.
 */
package com.pelvaria.filebrowser;

import com.pelvaria.ares.CFxAresKudoConnection;
import com.pelvaria.host.AppHost;
import com.pelvaria.kudoserver.KudoServerStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class KudoBrowseTest
{
    /** The storages: one entry per account, with the storage's icon, which is kept in the cache. */
    @Test
    public void listsIntegrations() throws Exception
    {
        AppHost host = KudoSteps.loggedIn();
        // A new root folder entry is clicked directly, standing for the start list's Kudo entry,
        // which stays hidden without a licence.
        new CFxAresKudoFolder().OnClick();
        host.settle();
        CFxAresKudoFolder storage = (CFxAresKudoFolder) KudoSteps.item(host, "Storage - alice");
        assertTrue(storage.m_Path.isIntegration);
        assertEquals(KudoServerStandIn.IdOf("Storage/alice"), storage.m_Path.id);
        assertEquals("STORAGE", storage.m_Path.integrationType);
        assertNotNull(storage.m_Path.icon);
        assertTrue(new File(CFxAresKudoConnection.GetCacheDirForUser() + "Storage.png").isFile());
        // the server's sessions end: entering the storage logs in again and resends the account's PUT
        KudoServerStandIn.start(KudoSteps.s_Root, KudoSteps.TOKEN, "alice@example.com");
        host.step("tap Storage - alice");
        // item throws AssertionError when no row has that name, so finding house.dwg is itself the
        // check that the new login succeeded.
        KudoSteps.item(host, "house.dwg");
    }

    @Test
    public void browsesFolders() throws Exception
    {
        AppHost host = KudoSteps.inStorage();
        CFxAresKudoDrawing house = (CFxAresKudoDrawing) KudoSteps.item(host, "house.dwg");
        assertEquals(KudoServerStandIn.IdOf("Storage/alice/house.dwg"), house.m_Item.id);
        assertEquals(KudoSteps.HOUSE.length, house.GetSize());
        assertEquals(KudoSteps.file("Storage/alice/house.dwg").lastModified(), house.m_Item.modificationDate);
        assertEquals("alice", house.m_Item.owner);
        // not cached: the server's thumbnail, kept as <id>.THUMB in the folder's cache
        assertArrayEquals(KudoSteps.s_Thumb, Files.readAllBytes(KudoSteps.cached(house.m_Item.id + ".THUMB").toPath()));
        assertTrue(KudoServerStandIn.Requests().contains("GET /thumbnails/" + house.m_Item.id));
        host.step("tap Plans");
        assertTrue(KudoServerStandIn.Requests().contains("GET /folders/" + KudoServerStandIn.IdOf("Storage/alice/Plans")));
        assertEquals(KudoServerStandIn.IdOf("Storage/alice/Plans/site.dwg"), ((CFxAresKudoDrawing) KudoSteps.item(host, "site.dwg")).m_Item.id);
        host.step("tap btn_back");
        KudoSteps.item(host, "house.dwg");
    }
}

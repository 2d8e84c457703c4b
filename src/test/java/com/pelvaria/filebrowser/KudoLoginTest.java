/*
 * Checks linking and unlinking the Kudo account against KudoServerStandIn, in name order. Logging
 * in with the login token must send exactly one request, and it must start cloud commenting in the
 * core with the session, user id and user. Unlinking must stop commenting and leave no linked
 * account. It must also switch the list back to the local storage provider, with a logout as the
 * server's last request.
 */
package com.pelvaria.filebrowser;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxFileBrowser;
import com.pelvaria.engine.CadCore;
import com.pelvaria.host.AppHost;
import com.pelvaria.kudoserver.KudoServerStandIn;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** unlinks goes last: after it, a second start in the same JVM did not reach the browser. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class KudoLoginTest
{
    @Test
    public void logsInWithALoginToken() throws Exception
    {
        KudoSteps.loggedIn();
        String session = CFxCloudStorage.getInstance().getKudoSessionID();
        // The whole request log is compared, so the login must issue no request besides this one.
        assertEquals("[POST /users/foreign]", KudoServerStandIn.Requests().toString());
        assertEquals("StartCloudCommenting " + session + " " + KudoServerStandIn.IdOf("users/alice@example.com") + " alice@example.com ",
                CadCore.GetLastCall("StartCloudCommenting"));
    }

    /** Unlink (as logging out of the account does) ends the session and leaves the Kudo folders. */
    @Test
    public void unlinks() throws Exception
    {
        AppHost host = KudoSteps.inStorage();
        CFxApplication.GetApplication().GetBrowser().GetAresKudo().Unlink();
        host.settle();
        assertFalse(CFxKudoAccountManager.hasLinkedAccount());
        assertTrue(((CFxFileBrowser) host.top()).GetFileList().GetProvider() instanceof CFxStorageContentProvider);
        // Only the last logged request is checked, since entering the storage issued earlier ones.
        assertEquals("POST /logout", KudoServerStandIn.Requests().get(KudoServerStandIn.Requests().size() - 1));
        assertEquals("StopCloudCommenting", CadCore.GetLastCall("StopCloudCommenting"));
    }
}

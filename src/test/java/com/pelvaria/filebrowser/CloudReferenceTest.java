/*
 * Checks how the engine's cloud-reference commands resolve, download and upload the drawings a
 * cloud drawing refers to, reading results from the call log kept by CadCore. The Kudo tests reach
 * the storage through KudoSteps and open the house drawing through KudoOpenTest, then run commands
 * in it. The last test builds a Dropbox list, provider and reference by hand to exercise a failed
 * download.
 */
package com.pelvaria.filebrowser;

import com.dropbox.core.v2.files.FileMetadata;
import com.pelvaria.FromStart;
import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxCloudReference;
import com.pelvaria.ares.CFxCloudReferenceResolveListener;
import com.pelvaria.engine.CadCore;
import com.pelvaria.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The core's resolve and upload of a cloud drawing's references (CloudCommands' _CLOUDREFS, _CLOUDREFUPLOAD). */
@RunWith(RobolectricTestRunner.class)
public class CloudReferenceTest
{
    /**
     * Prefix of the logged onDownloadDone calls; each entry is this text, a reference handle, then
     * true or false.
     */
    static final String DONE = "CFxCloudReferenceResolveListener.onDownloadDone";

    /**
     * A reference in the drawing's folder is found and downloaded; one that is not listed is reported missing.
     * An edited reference goes back as a new version, a new one as a new file.
     */
    @Test
    public void resolvesDownloadsAndUploadsKudoReferences() throws Exception
    {
        AppHost host = KudoSteps.inStorage();
        KudoOpenTest.openHouse(host);
        KudoSteps.run(host, "_CLOUDREFS\nxref.dwg\nPlans\\site.dwg\n");
        // The second space-separated token of each logged Resolve call is that reference's handle,
        // in the order the names were entered: xref.dwg first, then Plans\site.dwg.
        List<String> resolves = CadCore.GetCalls("CFxCloudReference.Resolve");
        String found = resolves.get(0).split(" ")[1];
        String missing = resolves.get(1).split(" ")[1];
        List<String> done = CadCore.GetCalls(DONE);
        // The found reference's download succeeded and the missing one's failed; the list is the
        // failure message.
        assertTrue(done.toString(), done.contains(DONE + " " + found + " true") && done.contains(DONE + " " + missing + " false"));
        assertTrue(CadCore.GetCalls("CFxCloudReferenceResolveListener.onSearchDone").contains("CFxCloudReferenceResolveListener.onSearchDone " + found + " true"));
        // The cached xref.dwg matches KudoSteps.XREF byte for byte.
        assertArrayEquals(KudoSteps.XREF, Files.readAllBytes(KudoSteps.cached("xref.dwg").toPath()));

        byte[] edited = "AC1032 a referenced drawing, edited".getBytes(StandardCharsets.US_ASCII);
        File xref = KudoSteps.cached("xref.dwg");
        // Overwriting the cached xref makes it an edited reference; detail.dwg exists only in the
        // cache, so it is new to the storage.
        Files.write(xref.toPath(), edited);
        File detail = KudoSteps.cached("detail.dwg");
        Files.write(detail.toPath(), KudoSteps.SITE);
        KudoSteps.run(host, "_CLOUDREFUPLOAD\n" + xref.getPath() + "\n");
        KudoSteps.run(host, "_CLOUDREFUPLOAD\n" + detail.getPath() + "\n");
        // Both uploads are logged with the cloud name, the local path and true, in call order.
        assertEquals("[UploadReferences ARES Kudo " + xref.getPath() + " true, UploadReferences ARES Kudo " + detail.getPath() + " true]",
                CadCore.GetCalls("UploadReferences").toString());
        // The storage now holds the edited bytes under the old name and the new file beside it.
        assertArrayEquals(edited, Files.readAllBytes(KudoSteps.file("Storage/alice/xref.dwg").toPath()));
        assertArrayEquals(KudoSteps.SITE, Files.readAllBytes(KudoSteps.file("Storage/alice/detail.dwg").toPath()));
    }

    /** The open drawing holds the edit session of its own file: an upload of it as a reference is refused, not waited for. */
    @Test
    public void aReferenceWhoseSessionCannotOpenIsNotUploaded() throws Exception
    {
        AppHost host = KudoSteps.inStorage();
        File house = KudoOpenTest.openHouse(host);
        // The log's last UploadReferences entry ends in false for the open drawing's own path.
        KudoSteps.run(host, "_CLOUDREFUPLOAD\n" + house.getPath() + "\n");
        assertEquals("UploadReferences ARES Kudo " + house.getPath() + " false", CadCore.GetLastCall("UploadReferences"));
    }

    /** Dropbox reports a failed download with an empty path. */
    @Test
    public void aFailedDropboxDownloadIsReportedAsFailed()
    {
        AppHost host = FromStart.toBrowser();
        CFxFileList list = CFxApplication.GetApplication().GetBrowser().GetFileList();
        list.SetProvider(new CFxDropBoxContentProvider("/Plans"));
        list.add(new CFxDropBoxDrawing(new FileMetadata("plan.dwg", "id:plan", new Date(), new Date(), "0123456789a", 10)));
        CFxCloudReference reference = new CFxCloudReference();
        CFxCloudReferenceResolveListener listener = new CFxCloudReferenceResolveListener();
        reference.SetCloud("\"Dropbox\"");
        // The master path lies under the cache's DBX/Plans folder, matching the provider's /Plans.
        reference.Resolve("plan.dwg", CFxApplication.GetApplication().getCacheDir() + "/DBX/Plans/master.dwg", listener);
        reference.Download(listener);
        host.settle();
        // The logged handle is 0x0 and the result is false.
        assertEquals(DONE + " 0x0 false", CadCore.GetLastCall(DONE));
    }
}

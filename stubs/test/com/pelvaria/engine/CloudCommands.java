package com.pelvaria.engine;

import com.pelvaria.ares.CFxAresKudoConnection;
import com.pelvaria.ares.CFxBoxConnection;
import com.pelvaria.ares.CFxCloudReference;
import com.pelvaria.ares.CFxCloudReferenceResolveListener;
import com.pelvaria.ares.CFxDropboxConnection;

/**
 * Part of the stand-in for the native CAD core: the commands through which the core reaches
 * the cloud references, as the core would.
 * <ul>
 * <li>"_CLOUDREFS\nref\n...": each reference of the open cloud drawing (its path as the drawing
 *     stores it) gets a CFxCloudReference (SetThis with a new address, SetCloud with the quoted
 *     cloud name, Resolve with the reference and the master drawing, then Download); the results
 *     reach CFxCloudReferenceResolveListener's natives, journalled as
 *     "CFxCloudReferenceResolveListener.onSearchDone/onDownloadDone address result".</li>
 * <li>"_CLOUDREFUPLOAD\npath\n": the local copy of a reference goes back to the drawing's cloud
 *     through its connection's UploadReferences (it blocks, as the core's call does), journalled
 *     as "UploadReferences cloud path result".</li>
 * </ul>
 * The core meets references while it loads and saves a drawing, not as commands a user types, so
 * no licence check stands before them: CadCore.Post runs one on the core's thread (the app's
 * message queue) as the core does.
 */
public final class CloudCommands
{
    private CloudCommands()
    {
    }

    static void Register()
    {
        CadCore.AddCommand("CLOUDREFS", false, CloudCommands::ReferencesCommand);
        CadCore.AddCommand("CLOUDREFUPLOAD", false, CloudCommands::UploadCommand);
    }

    private static void ReferencesCommand(CadCore.CFxCommand cmd)
    {
        String cloud = CadCore.GetDrawingCloud();
        if (cloud == null)
        {
            CadCore.PrintMessage("The drawing is not in a cloud.");
            return;
        }
        for (String ref : cmd.m_Args)
        {
            if (ref.isEmpty())
                continue;
            CFxCloudReference reference = new CFxCloudReference();
            long address = CadCore.NewAddress();
            CadCore.CallMethod(reference, "SetThis", new Class<?>[] { long.class }, address);
            reference.SetCloud("\"" + cloud + "\"");
            CFxCloudReferenceResolveListener listener = new CFxCloudReferenceResolveListener();
            CadCore.Record("CFxCloudReference.Resolve", address, ref, CadCore.GetDrawingPath());
            reference.Resolve(ref, CadCore.GetDrawingPath(), listener);
            reference.Download(listener);
        }
    }

    private static void UploadCommand(CadCore.CFxCommand cmd)
    {
        String cloud = CadCore.GetDrawingCloud();
        String path = cmd.Arg(0);
        boolean bUploaded;
        if ("ARES Kudo".equals(cloud))
            bUploaded = CFxAresKudoConnection.UploadReferences(path);
        else if ("Box".equals(cloud))
            bUploaded = CFxBoxConnection.UploadReferences(path);
        else if ("Dropbox".equals(cloud))
            bUploaded = CFxDropboxConnection.UploadReferences(path);
        else
        {
            CadCore.PrintMessage("References cannot be uploaded to \"" + cloud + "\".");
            return;
        }
        CadCore.Record("UploadReferences", cloud, path, bUploaded);
    }
}

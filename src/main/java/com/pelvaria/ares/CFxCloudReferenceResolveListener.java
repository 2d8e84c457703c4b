package com.pelvaria.ares;

/**
 * Made by the native core and handed to CFxCloudReference.Resolve and Download; the results go
 * back to the core. The address is that of the reference (CFxCloudReference.SetThis).
 */
public class CFxCloudReferenceResolveListener
{
    public CFxCloudReferenceResolveListener()
    {
    }

    public native void onSearchDone(long iReferenceAddress, boolean bFound);

    public native void onDownloadDone(long iReferenceAddress, boolean bDownloaded);
}

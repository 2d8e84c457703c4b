/*
 * Base for the browser's content sources, plus a file-type classifier shared by them. Subclasses
 * must supply Populate and may override freeing, the back item, the local path and the save hook,
 * whose defaults do nothing or return null. One listener at a time is told when a refresh
 * finishes.
 */
package com.pelvaria.filebrowser;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.R;

import java.io.File;
import java.util.List;

public abstract class CFxFileBrowserContentProvider
{
    private static final String drawingFormats = "(dwg|dxf)";
    private static final String imageFormats = "(bmp|gif|jfif|jpeg|jpg|png|tif|tiff)";
    private static final String pdfFormats = "(pdf)";
    private static String otherFormats = null;

    public static enum CFxFileType {Folder, Drawing, Image, Pdf, Other, Unsupported};

    private OnRefreshFinishedListener m_Listener;
    public CFxFileType GetFileType(String itemName)
    {
        // Only an existing directory on the local file system counts as a folder; any other name
        // is classified by its extension.
        File file = new File(itemName);
        if(file.exists() && file.isDirectory())
            return CFxFileType.Folder;

        // Removes everything up to the last dot and lowercases the rest, e.g. "Plan.V2.DWG" gives
        // "dwg"; a name with no dot is kept whole, so "readme" gives "readme".
        String ext = itemName.replaceFirst(".*\\.", "").toLowerCase();

        if(ext.matches(drawingFormats))
            return CFxFileType.Drawing;
        else if(ext.matches(imageFormats))
            return CFxFileType.Image;
        else if(ext.matches(pdfFormats))
            return CFxFileType.Pdf;
        else
        {
            // The extra formats are read from resources once and kept in the static field; an
            // empty string means there are none.
            if(otherFormats == null)
            {
                otherFormats = CFxApplication.GetApplication().getResources().getString(R.string.additional_file_formats);
            }

            if(otherFormats.length() > 0)
            {
                // The resource string is used as a regular expression that must match the whole
                // extension.
                if(ext.matches(otherFormats))
                    return CFxFileType.Other;
            }

            return CFxFileType.Unsupported;
        }
    }

    public interface OnRefreshFinishedListener
    {
        public void onRefreshFinished();
    }

    public void SetOnRefreshFinishedListener(OnRefreshFinishedListener listener)
    {
        m_Listener = listener;
    }

    public void OnRefreshFinished()
    {
        if(m_Listener != null)
            m_Listener.onRefreshFinished();
    }


    abstract List<CFxFileBrowserItem> Populate();
    public void FreeResources(){}

    public CFxFileBrowserItem GetBackButton() {return null;}
    public String GetLocalPath() {return null;}
    public void OnFileSaved(String newlySavedFileName){}
}

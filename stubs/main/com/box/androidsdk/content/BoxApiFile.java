// Stand-in for the Box Android SDK (not served): file requests, done on the local folder that
// stands for the account (see BoxLocalFolder). Every request needs a signed-in session.
package com.box.androidsdk.content;

import com.box.androidsdk.content.models.BoxFile;
import com.box.androidsdk.content.models.BoxSession;
import com.box.androidsdk.content.requests.BoxRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BoxApiFile
{
    private final BoxSession m_Session;

    public BoxApiFile(BoxSession session)
    {
        m_Session = session;
    }

    /** Uploads a new file into a folder under its own name; a name already in use fails, as on the server. */
    public BoxRequest<BoxFile> getUploadRequest(final File file, final String destinationFolderId)
    {
        return new BoxRequest<BoxFile>()
        {
            @Override
            public BoxFile send() throws BoxException
            {
                BoxLocalFolder.checkSignedIn(m_Session);
                File target = new File(BoxLocalFolder.folderOf(destinationFolderId), file.getName());
                if (target.exists())
                    throw new BoxException("Item name in use: " + file.getName());
                write(file, target);
                return (BoxFile) BoxLocalFolder.itemOf(target);
            }
        };
    }

    /** Replaces the contents of an existing file with those of a local one. */
    public BoxRequest<BoxFile> getUploadNewVersionRequest(final File file, final String destinationFileId)
    {
        return new BoxRequest<BoxFile>()
        {
            @Override
            public BoxFile send() throws BoxException
            {
                BoxLocalFolder.checkSignedIn(m_Session);
                File target = BoxLocalFolder.regularFileOf(destinationFileId);
                write(file, target);
                return (BoxFile) BoxLocalFolder.itemOf(target);
            }
        };
    }

    /** Writes a file's contents to the stream, which stays open. */
    public BoxRequest<BoxFile> getDownloadRequest(final OutputStream outputStream, final String fileId)
    {
        return new BoxRequest<BoxFile>()
        {
            @Override
            public BoxFile send() throws BoxException
            {
                BoxLocalFolder.checkSignedIn(m_Session);
                File source = BoxLocalFolder.regularFileOf(fileId);
                try
                {
                    BoxLocalFolder.copy(source, outputStream);
                }
                catch (IOException e)
                {
                    throw new BoxException("Download of " + fileId + " failed", e);
                }
                return (BoxFile) BoxLocalFolder.itemOf(source);
            }
        };
    }

    public BoxRequest<Void> getDeleteRequest(final String fileId)
    {
        return new BoxRequest<Void>()
        {
            @Override
            public Void send() throws BoxException
            {
                BoxLocalFolder.checkSignedIn(m_Session);
                File file = BoxLocalFolder.regularFileOf(fileId);
                if (!file.delete())
                    throw new BoxException("Cannot delete " + fileId);
                return null;
            }
        };
    }

    private static void write(File source, File target) throws BoxException
    {
        try
        {
            OutputStream out = new FileOutputStream(target);
            try
            {
                BoxLocalFolder.copy(source, out);
            }
            finally
            {
                out.close();
            }
        }
        catch (IOException e)
        {
            throw new BoxException("Upload of " + source.getName() + " failed", e);
        }
    }
}

// Stand-in for the Box Android SDK (not served): folder requests, done on the local folder that
// stands for the account (see BoxLocalFolder). Every request needs a signed-in session.
package com.box.androidsdk.content;

import com.box.androidsdk.content.models.BoxFolder;
import com.box.androidsdk.content.models.BoxItem;
import com.box.androidsdk.content.models.BoxIteratorItems;
import com.box.androidsdk.content.models.BoxSession;
import com.box.androidsdk.content.requests.BoxRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class BoxApiFolder
{
    private final BoxSession m_Session;

    public BoxApiFolder(BoxSession session)
    {
        m_Session = session;
    }

    /** Lists a folder: its folders first, then its files, each by name. */
    public class ItemsRequest extends BoxRequest<BoxIteratorItems>
    {
        private final String m_FolderId;

        ItemsRequest(String folderId)
        {
            m_FolderId = folderId;
        }

        /**
         * The fields are ignored in this stub, so each listed item carries all its values, unlike
         * the Box SDK, where the named fields are sent with the request and the server returns
         * only those.
         */
        public ItemsRequest setFields(String... fields)
        {
            return this;
        }

        @Override
        public BoxIteratorItems send() throws BoxException
        {
            BoxLocalFolder.checkSignedIn(m_Session);
            File folder = BoxLocalFolder.folderOf(m_FolderId);
            File[] children = folder.listFiles();
            if (children == null)
                throw new BoxException("Cannot list folder " + m_FolderId);
            Arrays.sort(children, new Comparator<File>()
            {
                @Override
                public int compare(File a, File b)
                {
                    if (a.isDirectory() != b.isDirectory())
                        return a.isDirectory() ? -1 : 1;
                    return a.getName().compareToIgnoreCase(b.getName());
                }
            });
            List<BoxItem> items = new ArrayList<BoxItem>();
            for (File child : children)
                items.add(BoxLocalFolder.itemOf(child));
            return new BoxIteratorItems(items);
        }
    }

    public ItemsRequest getItemsRequest(String folderId)
    {
        return new ItemsRequest(folderId);
    }

    public BoxRequest<BoxFolder> getInfoRequest(final String folderId)
    {
        return new BoxRequest<BoxFolder>()
        {
            @Override
            public BoxFolder send() throws BoxException
            {
                BoxLocalFolder.checkSignedIn(m_Session);
                return (BoxFolder) BoxLocalFolder.itemOf(BoxLocalFolder.folderOf(folderId));
            }
        };
    }

    /** Creates a folder; a name already in use in the parent fails, as on the server. */
    public BoxRequest<BoxFolder> getCreateRequest(final String parentId, final String name)
    {
        return new BoxRequest<BoxFolder>()
        {
            @Override
            public BoxFolder send() throws BoxException
            {
                BoxLocalFolder.checkSignedIn(m_Session);
                File folder = new File(BoxLocalFolder.folderOf(parentId), name);
                if (folder.exists())
                    throw new BoxException("Item name in use: " + name);
                if (!folder.mkdir())
                    throw new BoxException("Cannot create folder " + name);
                return (BoxFolder) BoxLocalFolder.itemOf(folder);
            }
        };
    }
}

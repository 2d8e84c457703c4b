// Stand-in for the Box Android SDK (not served): a file or folder of the account.
package com.box.androidsdk.content.models;

import java.util.Date;

public abstract class BoxItem
{
    private final String m_Id;
    private final String m_Name;
    private final Long m_Size;
    private final Date m_ModifiedAt;
    private final Date m_ContentModifiedAt;

    protected BoxItem(String id, String name, Long size, Date modifiedAt, Date contentModifiedAt)
    {
        m_Id = id;
        m_Name = name;
        m_Size = size;
        m_ModifiedAt = modifiedAt;
        m_ContentModifiedAt = contentModifiedAt;
    }

    public String getId()
    {
        return m_Id;
    }

    public String getName()
    {
        return m_Name;
    }

    /** Size in bytes; a folder's is the total of the files in it. */
    public Long getSize()
    {
        return m_Size;
    }

    public Date getModifiedAt()
    {
        return m_ModifiedAt;
    }

    public Date getContentModifiedAt()
    {
        return m_ContentModifiedAt;
    }
}

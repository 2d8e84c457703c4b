package com.pelvaria.filebrowser;

/**
 * One step of a Kudo path: a name below its parent (null for a top-level entry).
 */
public class CFxKudoPath
{
    private String m_Name;

    public CFxKudoPath(CFxKudoPath parent, String name)
    {
        m_Name = name;
    }

    public String getName()
    {
        return m_Name;
    }
}

/*
 * A Kudo listing entry whose path joins the parent path and name, sorting folders before files and
 * then by name.
 */
package com.pelvaria.filebrowser;

import java.util.Date;

public class CFxKudoFileInfo implements Comparable<CFxKudoFileInfo> {
    public CFxKudoPath path;
    
    public Date modifiedTime;
    public long size;
    public boolean isFolder = false;

    public CFxKudoFileInfo(CFxKudoPath path, String name) {
        this.path = new CFxKudoPath(path, name);
    }

	@Override
	public int compareTo( CFxKudoFileInfo another )
	{
		if(isFolder != another.isFolder)
		{
			return isFolder ? -1 : 1;
		}
		return path.getName().compareTo(another.path.getName());
	}
}

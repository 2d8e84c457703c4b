// Stand-in for the Box Android SDK (not served): a folder of the account.
package com.box.androidsdk.content.models;

import java.util.Date;

public class BoxFolder extends BoxItem
{
    public BoxFolder(String id, String name, Long size, Date modifiedAt, Date contentModifiedAt)
    {
        super(id, name, size, modifiedAt, contentModifiedAt);
    }
}

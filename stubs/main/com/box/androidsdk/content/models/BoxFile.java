// Stand-in for the Box Android SDK (not served): a file of the account.
package com.box.androidsdk.content.models;

import java.util.Date;

public class BoxFile extends BoxItem
{
    public BoxFile(String id, String name, Long size, Date modifiedAt, Date contentModifiedAt)
    {
        super(id, name, size, modifiedAt, contentModifiedAt);
    }
}

// Stand-in for the Box Android SDK (not served): the items of a folder, as listed.
package com.box.androidsdk.content.models;

import java.util.Iterator;
import java.util.List;

public class BoxIteratorItems implements Iterable<BoxItem>
{
    private final List<BoxItem> m_Items;

    public BoxIteratorItems(List<BoxItem> items)
    {
        m_Items = items;
    }

    @Override
    public Iterator<BoxItem> iterator()
    {
        return m_Items.iterator();
    }
}

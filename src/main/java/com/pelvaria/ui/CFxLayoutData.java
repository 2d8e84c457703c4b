/*
 * Keeps the ordered child list of a layout container, together with two change logs: items added
 * since the last GetAdded call and items removed. AddItem, InsertItem, RemoveItem and GetAdded
 * lock on m_Added, so the three vectors change together. GetChildren, GetRemoved, GetLayoutIndex
 * and IterateVisibleItems read without that lock.
 */
package com.pelvaria.ui;

import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;

public class CFxLayoutData
{
    Vector<CFxLayoutItem>   m_Children = new Vector<>();
    Vector<CFxLayoutItem>   m_Added = new Vector<>();
    Vector<CFxLayoutItem>   m_Removed = new Vector<>();

    CFxLayoutData()
    {

    }

    /**
     * An item already in m_Children is ignored and keeps its old weight.
     */
    void AddItem( CFxLayoutItem Item, float Weight )
    {
        synchronized ( m_Added )
        {
            if( m_Children.contains( Item ) )
                return;
            Item.SetWeight( Weight );
            m_Added.add( Item );
            m_Children.add( Item );
        }
    }

    void InsertItem( CFxLayoutItem Item, float Weight, int Index )
    {
        synchronized ( m_Added )
        {
            if( m_Children.contains( Item ) )
                return;
            Item.SetWeight( Weight );
            m_Added.add( Item );
            m_Children.insertElementAt( Item, Index );
        }
    }

    /**
     * Also drops a pending add, so an item added and removed before GetAdded appears only in
     * m_Removed.
     */
    void RemoveItem( CFxLayoutItem Item )
    {
        synchronized ( m_Added )
        {
            m_Removed.add( Item );
            m_Added.remove( Item );
            m_Children.remove( Item );
        }
    }

    Vector<CFxLayoutItem> GetChildren()
    {
        return m_Children;
    }

    /**
     * Orders the pending adds by their current index in m_Children through a TreeMap, refills
     * m_Added in that order and returns that same vector. For example, adds now at indices 3, 0, 2
     * come back as 0, 2, 3.
     */
    Vector<CFxLayoutItem> GetAdded()
    {
        synchronized ( m_Added )
        {
            Map rank = new TreeMap();

            for( int i = 0; i < m_Added.size(); ++i )
            {
                CFxLayoutItem Item = m_Added.get(i);
                rank.put( m_Children.indexOf( Item ), Item );
            }
            m_Added.clear();

            for( Object o : rank.entrySet() )
            {
                Map.Entry pair = (Map.Entry) o;
                m_Added.add( (CFxLayoutItem) pair.getValue() );
            }

            return m_Added;
        }
    }

    int GetLayoutIndex( CFxLayoutItem Item )
    {
        return m_Children.indexOf( Item );
    }

    Vector<CFxLayoutItem> GetRemoved()
    {
        return m_Removed;
    }

    void IterateVisibleItems( CFxLayoutItemProcessor i )
    {
        for( int c = 0; c < m_Children.size(); ++c )
        {
            CFxLayoutItem Child = m_Children.get( c );
            if( Child.IsVisible() )
                i.process( Child );
        }
    }

    /**
     * Clears the valid flag on the item and on each ancestor, stopping at the first null parent.
     */
    public static void InvalidateBranch( CFxLayoutItem Child )
    {
        CFxLayoutItem Item = Child;
        while( null != Item )
        {
            Item.Invalidate();
            Item = Item.GetParent();
        }
    }

    interface CFxLayoutItemProcessor
    {
        void process ( CFxLayoutItem Child );
    }
}

/*
 * Wraps one content view and docks it as a tab in one of the document's dock areas, chosen by an
 * area code set beforehand. Show and Hide add or remove the tab and update visibility. They then
 * post a visibility event for the native object whose handle SetThis stores, and tell the document
 * synchronously. Drawing posts paint events with the canvas size to the same message queue; onDraw
 * and OnClosed skip posting while the handle is zero. Most layout item methods return fixed
 * values; only parent, weight and validity are kept.
 */
package com.pelvaria.ui;

import android.graphics.Canvas;
import android.os.Build;
import android.view.View;
import android.widget.LinearLayout;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxDocumentActivity;
import com.pelvaria.ares.CFxMessageQueue;
import com.pelvaria.ares.R;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

public class CFxDockWidgetFrame extends LinearLayout implements CFxLayoutItem {

    /**
     * Area codes are single bits: 1, 2, 4 and 8.
     */
    public static final int NONE        = 0;
    public static final int LEFT        = 1;
    public static final int RIGHT       = 2;
    public static final int TOP         = 4;
    public static final int BOTTOM      = 8;
    /**
     * Native handle, zero until SetThis is called.
     */
    private long m_iAddress;
    View m_Widget;
    String m_Title;
    float m_Weight = 0.0f;
    CFxLayoutItem m_Parent = null;
    /**
     * Starts valid; Invalidate clears it and Validate sets it again.
     */
    AtomicBoolean m_Valid = new AtomicBoolean(true);
    boolean m_bInstalled = false;
    int m_iArea = NONE;

    /**
     * Drawing is turned on so that onDraw runs, and posts paint events, even for a plain layout.
     */
    public CFxDockWidgetFrame () {
        super (CFxApplication.GetApplication ());
        setWillNotDraw ( false );
        m_Title = "";
    }

    /**
     * The view is stored at once but attached on the active document's UI thread, so it may appear
     * only after the posted task runs.
     */
    public void SetContainer ( final View w ) {
        m_Widget = w;
        CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                addView ( m_Widget, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT));
            }
        });
    }

    public void SetArea ( final int area ) {
        m_iArea = area;
    }

    public void SetTitle ( final String title ) {
        m_Title = title;
    }

    /**
     * Does nothing for an area without a placeholder. The tab is added before SetCurrentIndex so
     * the host can find it, and activation then hides the area's other frames. The native side
     * hears of the change through the queue, while the document is told right away.
     */
    public void Show () {
        final CFxDockWidgetArea area = GetDockWidgetPlaceHolder ( m_iArea );
        if ( area == null )
            return;
        area.AddTab ( this, m_Title );
        area.OnDockWidgetShown ( this );
        setVisibility ( VISIBLE );
        area.SetCurrentIndex(this);
        requestLayout();
        final CFxMessageQueue queue = CFxApplication.GetApplication().GetMessageQueue ();
        queue.PostMessage(queue.new CFxWorkingThreadUIAction(new Runnable() {
            @Override
            public void run() {
                OnVisibilityChanged(m_iAddress, true);
            }
        }));
        VisibilityChanged ( true );
    }

    /**
     * The tab is removed before OnDockWidgetHidden so the area sees the new count and can hide
     * itself when empty.
     */
    public void Hide () {
        CFxDockWidgetArea area = GetDockWidgetPlaceHolder ( m_iArea );
        if ( area == null )
            return;
        area.RemoveTab ( this );
        area.OnDockWidgetHidden ( this );
        setVisibility ( GONE );
        final CFxMessageQueue queue = CFxApplication.GetApplication().GetMessageQueue ();
        queue.PostMessage(queue.new CFxWorkingThreadUIAction(new Runnable() {
            @Override
            public void run() {
                OnVisibilityChanged(m_iAddress, false);
            }
        }));
        VisibilityChanged ( false );
    }

    public native void OnPaintEvent(long id, int w, int h);
    public native void OnVisibilityChanged(long id, boolean isVisible);

    /**
     * Only LEFT and BOTTOM map to views; any other code, or no active document, returns null. A
     * combined code such as LEFT | BOTTOM, which is 9, also returns null.
     */
    public static CFxDockWidgetArea GetDockWidgetPlaceHolder ( final int area ) {
        switch ( area ) {
            case CFxDockWidgetFrame.LEFT: {
                final CFxDocumentActivity activity = CFxApplication.GetApplication().GetActiveDocument();
                if ( activity == null )
                    return null;
                final CFxDockWidgetArea c = activity.findViewById(R.id.leftdockarea);
                // The left area is raised and moved to the end of its parent's children so it
                // draws above its siblings.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)  c.setZ ( 20.0f );
                c.bringToFront();
                return c;
            }
            case CFxDockWidgetFrame.BOTTOM: {
                final CFxDocumentActivity activity = CFxApplication.GetApplication().GetActiveDocument();
                if (activity == null)
                    return null;
                return activity.findViewById(R.id.bottomdockarea);
            }
        }
        return null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if ( m_iAddress == 0 ) return;
        // The sizes are read now into final locals because the posted task runs later, from the
        // queue.
        final int w = canvas.getWidth();
        final int h = canvas.getHeight();
        final CFxMessageQueue queue = CFxApplication.GetApplication ().GetMessageQueue ();
        queue.PostMessage(queue.new CFxWorkingThreadUIAction(new Runnable() {
            @Override
            public void run() {
                OnPaintEvent (m_iAddress,w,h );
            }
        }));
    }

    /**
     * Leaves the area's tab list alone; callers remove or clear the tab themselves.
     */
    public void OnClosed () {
        if ( m_iAddress == 0 )
            return;
        final CFxMessageQueue queue = CFxApplication.GetApplication ().GetMessageQueue ();
        queue.PostMessage ( queue.new CFxWorkingThreadUIAction( new Runnable() {
            @Override
            public void run() {
                OnVisibilityChanged ( m_iAddress, false );
            }
         }));
        VisibilityChanged ( false );
    }

    void SetThis ( long ptr ) {
        m_iAddress = ptr;
    }

    long GetThis () {
        return m_iAddress;
    }

    /**
     * Reports the area code rather than this frame, so the document only learns which area
     * changed.
     */
    void VisibilityChanged ( final boolean bShown ) {
        CFxApplication.GetApplication().GetActiveDocument ().OnDockwidgetVisibilityChanged ( m_iArea, bShown );
    }

    @Override
    public CFxLayoutItem GetParent() {
        return m_Parent;
    }

    @Override
    public void SetParent(CFxLayoutItem parent) {
        m_Parent = parent;
    }

    @Override
    public boolean IsWidthExpanding() {
        return false;
    }

    @Override
    public boolean IsHeightExpanding() {
        return false;
    }

    @Override
    public float GetWeight() {
        return m_Weight;
    }

    @Override
    public void SetWeight(float w) {
        m_Weight = w;
    }

    @Override
    public boolean IsValid() {
        return m_Valid.get ();
    }

    @Override
    public void Validate() {
        // Passes validation down to a content view that is itself a layout item before marking
        // this frame valid.
        if ( m_Widget instanceof CFxLayoutItem )
            ((CFxLayoutItem)m_Widget).Validate();
        m_Valid.set(true);
    }

    @Override
    public void Invalidate() {
        m_Valid.set(false);
    }

    @Override
    public boolean IsVisible() {
        return false;
    }

    @Override
    public void SetVisible(boolean visible) {
    }

    @Override
    public int GetPreferableWidth() {
        return 0;
    }

    @Override
    public int GetPreferableHeight() {
        return 0;
    }

    @Override
    public void SetPreferableSize(int width, int height) {
    }

    @Override
    public int GetCalculatedWidth() {
        return 0;
    }

    @Override
    public int GetCalculatedHeight() {
        return 0;
    }

    @Override
    public Vector<CFxLayoutItem> GetChildren() {
        return null;
    }
}

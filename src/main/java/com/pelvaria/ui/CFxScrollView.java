/*
 * A vertical scroll container whose content lives in a single CFxVerticalGroupBox placeholder.
 * Adding, inserting and removing views, margins, spacing, children and validation are all passed
 * on to it. Horizontal scrolling can be switched on once, which wraps the placeholder in a
 * HorizontalScrollView. Size changes go to native resizeEvent through the message queue, and
 * ScrollTo brings a child into view after two UI-thread posts. As a layout item it fills its
 * parent unless a preferred size is set, and it reports height as expanding.
 */
package com.pelvaria.ui;

import android.graphics.Rect;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxMessageQueue;
import com.pelvaria.ares.R;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

public class CFxScrollView extends ScrollView implements CFxLayoutItem {

    private long m_iAddress;

    void SetThis(long i) {
        m_iAddress = i;
    }

    long GetThis() {
        return m_iAddress;
    }

    /**
     * Created on the first call to EnableHorizontalScrolling with true; while null, the
     * placeholder is this view's direct child.
     */
    HorizontalScrollView m_HorizontalScroll;

    public CFxScrollView() {
        // The placeholder becomes the single direct child a ScrollView allows. Its width fills the
        // view and its height wraps its content, so it can grow taller than the view and scroll.
        super(CFxApplication.GetApplication());
        setBackgroundColor(getResources().getColor(R.color.jango));
        LayoutParams p = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        setLayoutParams(p);
        m_PlaceHolder = new CFxVerticalGroupBox();
        m_PlaceHolder.SetParent(this);
        m_PlaceHolder.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        m_PlaceHolder.setOrientation(LinearLayout.VERTICAL);
        m_PlaceHolder.setVisibility(VISIBLE);
        addView(m_PlaceHolder);
    }





    public void EnableHorizontalScrolling(boolean bEnable) {
        // false is ignored, so horizontal scrolling can be turned on but not off; the change runs
        // on the UI thread.
        if (!bEnable) return;
        CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                // Wraps the placeholder in a horizontal scroller once
                if (m_HorizontalScroll == null) {
                    m_HorizontalScroll = new HorizontalScrollView(getContext());
                    m_HorizontalScroll.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                    // The placeholder must leave this view before joining the horizontal scroller,
                    // since a view has only one parent; the scroller then becomes this view's only
                    // child.
                    removeView(m_PlaceHolder);
                    m_HorizontalScroll.addView(m_PlaceHolder);
                    addView(m_HorizontalScroll);
                }
            }
        });
    }





    /**
     * Returns the group box holding the content, both before and after it is wrapped for
     * horizontal scrolling.
     */
    public Object GetPlaceholder() {
        return m_PlaceHolder;
    }


    CFxVerticalGroupBox m_PlaceHolder;

    @Override
    public void SetPreferableSize(final int w, final int h) {
        m_PreferableSize.SetDipWidth(w);
        m_PreferableSize.SetDipHeight(h);
        CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (w != LayoutParams.MATCH_PARENT)	setMinimumWidth(m_PreferableSize.GetPixelWidth());
                if (h != LayoutParams.MATCH_PARENT)	setMinimumHeight(m_PreferableSize.GetPixelHeight());

            }});
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        CFxMessageQueue q = CFxApplication.GetApplication().GetMessageQueue();
        q.PostMessage(q.new CFxWorkingThreadUIAction(new Runnable() {

            @Override
            public void run() {
                resizeEvent(m_iAddress, w, h, oldw, oldh);
            }
        }));

    }


    private native void resizeEvent(long iHandle, int nWidth, int nHeight, int oldw, int oldh);


    /**
     * Content goes into the placeholder, not directly into this view; the same holds for
     * InsertView and RemoveView.
     */
    public void AddView(View v, float weight) {

        m_PlaceHolder.AddView(v, weight);
    }

    public void InsertView(View v, int index, float weight) {
        m_PlaceHolder.InsertView(v, index, weight);
    }

    public void RemoveView(View v) {
        m_PlaceHolder.RemoveView(v);
    }



    /**
     * Posting twice on the placeholder runs the request after what was already queued on the UI
     * thread and after what those runnables queue in turn.
     */
    public void ScrollTo(final View v) {
        m_PlaceHolder.post(new Runnable() {
            @Override
            public void run() {
                m_PlaceHolder.post(new Runnable() {

                    @Override
                    public void run() {
                        // For children taller than the view, show their bottom part
                        Rect r = new Rect(0, 0, v.getWidth(), v.getHeight());
                        // E.g. a child 800 px tall in a 500 px view gives r.top = 300, so rows 300
                        // to 800 are requested; shorter children request their whole rectangle.
                        if (r.height() > getHeight()) {
                            r.top = r.bottom - getHeight();
                        }
                        // The rectangle is in the child's own coordinates; passing true asks for
                        // an immediate scroll rather than an animated one.
                        v.requestRectangleOnScreen(r, true);
                    }
                });

            }
        });
    }

    public void SetContentsMargins(int l, int t, int r, int b) {
        m_PlaceHolder.SetContentsMargins(l, t, r, b);
    }

    public void SetSpacing(int s) {
        m_PlaceHolder.SetSpacing(s);
    }

    CFxPreferableSizeHandler m_PreferableSize = new CFxPreferableSizeHandler();

    @Override
    public int GetPreferableWidth() {

        return m_PreferableSize.GetPixelWidth();

    }

    @Override
    public int GetPreferableHeight() {
        return m_PreferableSize.GetPixelHeight();
    }

    @Override
    public int GetCalculatedWidth() {
        if (m_PreferableSize.IsWidthSet()) {
            return m_PreferableSize.GetPixelWidth();
        }
        return LayoutParams.MATCH_PARENT;
    }

    @Override
    public int GetCalculatedHeight() {
        if (m_PreferableSize.IsHeightSet()) {
            return m_PreferableSize.GetPixelHeight();
        }
        return LayoutParams.MATCH_PARENT;
    }

    @Override
    public void Validate() {
        m_PlaceHolder.Validate();
        setVisibility(m_bVisibility.get() ? VISIBLE: GONE);
        m_Valid.set(true);
    }

    float m_Weight = 0;

    @Override
    public void SetWeight(float weight) {
        m_Weight = weight;
    }

    @Override
    public float GetWeight() {
        return m_Weight;
    }

    private AtomicBoolean m_bVisibility = new AtomicBoolean(true);

    @Override
    public void SetVisible(boolean bValue) {
        m_bVisibility.set(bValue);
    }

    @Override
    public boolean IsVisible() {
        return m_bVisibility.get();
    }

    @Override
    public boolean IsWidthExpanding() {
        return false;
    }

    @Override
    public boolean IsHeightExpanding() {
        return true;
    }

    @Override
    public Vector<CFxLayoutItem> GetChildren() {
        return m_PlaceHolder.GetChildren();
    }

    CFxLayoutItem m_Parent = null;

    @Override
    public void SetParent(CFxLayoutItem item) {
        m_Parent = item;
    }

    @Override
    public CFxLayoutItem GetParent() {
        return m_Parent;
    }

    AtomicBoolean m_Valid = new AtomicBoolean(true);

    @Override
    public boolean IsValid() {
        return m_Valid.get();
    }

    @Override
    public void Invalidate() {
        m_Valid.set(false);
    }
}

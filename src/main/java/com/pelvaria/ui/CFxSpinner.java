/*
 * Shows a ProgressBar as a fixed-size layout item. Every constructor runs Init, which sets a 36 by
 * 36 dip preferred size and a plain gradient background, so the calculated size is always the
 * preferred size. Visibility is stored as a flag and applied to the view only when Validate runs.
 */
package com.pelvaria.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.ProgressBar;

import com.pelvaria.ares.CFxApplication;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

public class CFxSpinner extends ProgressBar implements CFxLayoutItem
{
    private long m_iAddress;
    private AtomicBoolean m_bVisibility = new AtomicBoolean(true);

    void SetThis(long iAddress) { m_iAddress = iAddress; }
    long GetThis() { return m_iAddress; }

    float m_Weight = 0;
    CFxLayoutItem m_Parent = null;
    AtomicBoolean m_Valid = new AtomicBoolean(true);

    /**
     * Created in Init, so any new constructor must call Init before size queries are made.
     */
    private CFxPreferableSizeHandler m_PreferableSize;

    private static final int DIP_WIDTH = 36;
    private static final int DIP_HEIGHT = 36;

    void Init()
    {
        setPadding(0,0,0,0);

        m_PreferableSize = new CFxPreferableSizeHandler();
        m_PreferableSize.SetDipWidth(DIP_WIDTH);
        m_PreferableSize.SetDipHeight(DIP_HEIGHT);
        GradientDrawable background = new GradientDrawable();
        // Replaces the theme background with a GradientDrawable that has no color or shape
        // settings.
        setBackground(background);
    }

    public CFxSpinner()
    {
        super(CFxApplication.GetApplication());

        Init();
    }

    public CFxSpinner(Context context) {
        super(context);

        Init();
    }

    public CFxSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);

        Init();
    }

    public CFxSpinner(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        Init();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Minimum width is set before super measures, so the measured width is at least the
        // preferred pixel width.
        setMinimumWidth(GetPreferableWidth());
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    public void SetPreferableSize(int iDipWidth, int iDipHeight)
    {
        m_PreferableSize.SetDipWidth(iDipWidth);
        m_PreferableSize.SetDipHeight(iDipHeight);
    }

    @Override public int GetPreferableWidth() { return m_PreferableSize.GetPixelWidth();}
    @Override public int GetPreferableHeight() { return m_PreferableSize.GetPixelHeight();}

    @Override
    public int GetCalculatedWidth()
    {
        // Init always sets a preferred size, so no fallback is needed here.
        return GetPreferableWidth();
    }

    @Override
    public int GetCalculatedHeight()
    {
        return GetPreferableHeight();
    }

    @Override
    public void Validate()
    {
        // Applies the stored flag: a hidden spinner becomes GONE and takes no layout space.
        // m_Valid is left unchanged.
        setVisibility(m_bVisibility.get()? VISIBLE : GONE);
    }
    @Override
    public void SetWeight(float f) { m_Weight = f; }
    @Override
    public float GetWeight() { return m_Weight; }
    @Override
    public void SetVisible(boolean bVisible) { m_bVisibility.set(bVisible); }
    @Override
    public boolean IsVisible() { return m_bVisibility.get(); }
    @Override
    public Vector<CFxLayoutItem> GetChildren() { return null; }
    @Override
    public void SetParent(CFxLayoutItem i) { m_Parent = i; }
    @Override
    public CFxLayoutItem GetParent() { return m_Parent; }
    @Override
    public boolean IsValid() { return m_Valid.get(); }
    @Override
    public void Invalidate() { m_Valid.set(false); }
    @Override
    public boolean IsHeightExpanding() {return false;}
    @Override
    public boolean IsWidthExpanding() {return false;}
}

/*
 * Wraps a SeekBar so native code can drive and observe an integer slider whose range need not
 * start at zero. The bar's progress always runs from 0 to maximum minus minimum, and values are
 * shifted by m_iMinimum in each direction as they cross between the two sides. The setters hop
 * onto the active document's UI thread. Only user-driven changes are posted through the
 * application message queue to the native onValueChanged. Widths and heights for CFxLayoutItem
 * come from a preferred size or from shared dip-based fallbacks.
 */
package com.pelvaria.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.SeekBar;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxMessageQueue;
import com.pelvaria.ares.R;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

public class CFxSlider extends SeekBar implements SeekBar.OnSeekBarChangeListener, CFxLayoutItem
{
    /**
     * Native handle passed back to onValueChanged, set through SetThis.
     */
    private long m_iAddress;
    private int m_iMinimum;
    private int m_iMaximum;

    float m_Weight = 0;
    private AtomicBoolean m_bVisibility = new AtomicBoolean(true);
    CFxLayoutItem m_Parent = null;
    AtomicBoolean m_Valid = new AtomicBoolean(true);

    void SetThis(long iAddress) { m_iAddress = iAddress; }
    long GetThis() { return m_iAddress; }

    CFxPreferableSizeHandler m_PreferableSize = new CFxPreferableSizeHandler();

    public CFxSlider()
    {
        super(CFxApplication.GetApplication());
        m_iMinimum = 0;
        m_iMaximum = 0;
        // Until SetMinimum or SetMaximum runs, the bar spans 0 to 100 with no offset.
        setMax(100);
        setProgressDrawable(getResources().getDrawable(R.drawable.slider));
        setThumb(getResources().getDrawable(R.drawable.slider_thumb));
        // Horizontal padding is 10 dip on each side; top and bottom padding stay as they were.
        int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, CFxApplication.GetApplication().getResources().getDisplayMetrics());
        setPadding(padding, getPaddingTop(), padding, getPaddingBottom());
        // s_Width is shared with GetCalculatedWidth. Once this 158 dip value is stored there, its
        // 169 dip fallback is no longer used.
        if (s_Width == 0)
            s_Width = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 158,
                    CFxApplication.GetApplication().getResources().getDisplayMetrics());
        setMinimumWidth(s_Width);
        setOnSeekBarChangeListener(this);
        // Resetting the shared height makes the next GetCalculatedHeight recompute it from the
        // current display metrics.
        s_Height = 0;
    }

    public CFxSlider(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        m_iMinimum = 0;
        m_iMaximum = 0;
        setMax(100);
        setProgressDrawable(getResources().getDrawable(R.drawable.slider));
        setThumb(getResources().getDrawable(R.drawable.slider_thumb));
        setOnSeekBarChangeListener(this);
        s_Height = 0;
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Height comes from the normal SeekBar measure; width is replaced by GetCalculatedWidth
        // whenever that is positive.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int newWidth = GetCalculatedWidth();

        if ((newWidth > 0))
        {
            setMeasuredDimension(newWidth, getMeasuredHeight());
        }
        else
            setMeasuredDimension(getMeasuredWidth(), getMeasuredHeight());
    }
    /**
     * The value is shifted by the minimum, as onProgressChanged adds it back. Since it is not from
     * the user, onProgressChanged does not echo it back to the native side.
     */
    void SetValue(int iValue)
    {
        final int value = iValue;
        CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Example: with minimum 10, SetValue(25) sets progress 15.
                setProgress(value - m_iMinimum);
            }
        });

    }

    void SetMaximum(int iMax)
    {
        final int Max = iMax;
        CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                // Both range setters rebuild the span from the latest stored pair, so either call
                // order gives the same final range. For example, minimum 10 and maximum 50 end in
                // setMax(40).
                m_iMaximum = Max;
                setMax(m_iMaximum - m_iMinimum);
            }
        });
    }

    void SetMinimum(int iMin)
    {
        final int Min = iMin;
        CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                m_iMinimum = Min;
                setMax(m_iMaximum - m_iMinimum);
            }
        });
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int i, boolean b)
    {
        if (!b)
            return;

        final CFxSlider rThis = this;
        // Converts progress back to the caller's scale; for example, progress 15 with minimum 10
        // reports 25. The value is fixed here, not when the queued action runs.
        final int iValue = i + m_iMinimum;

        CFxMessageQueue messQueue = CFxApplication.GetApplication().GetMessageQueue();
        messQueue.PostMessage(messQueue.new CFxWorkingThreadUIAction(
                new Runnable()
                {
                    @Override
                    public void run() {
                        rThis.onValueChanged(rThis.m_iAddress, iValue);
                    }
                }
        ));
    }

    /**
     * Touch start and stop need no action; only progress changes are reported.
     */
    @Override public void onStartTrackingTouch(SeekBar seekBar) { return ;}
    @Override public void onStopTrackingTouch(SeekBar seekBar) { return;}

    @Override
    public void SetPreferableSize(int iDipWidth, int iDipHeight)
    {
        m_PreferableSize.SetDipWidth(iDipWidth);
        m_PreferableSize.SetDipHeight(iDipHeight);
    }

    @Override public int GetPreferableWidth() { return m_PreferableSize.GetPixelWidth();}
    @Override public int GetPreferableHeight() { return m_PreferableSize.GetPixelHeight();}

    /**
     * Pixel fallbacks shared by all sliders. Every constructor resets s_Height, and the
     * no-argument constructor may fill s_Width.
     */
    static int s_Width = 0;
    static int s_Height = 0;
    @Override
    public int GetCalculatedWidth()
    {
        if (m_PreferableSize.IsWidthSet())
            return GetPreferableWidth();
        if (s_Width == 0)
            s_Width = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 169,
                CFxApplication.GetApplication().getResources().getDisplayMetrics());
        return s_Width;
    }

    @Override
    public int GetCalculatedHeight()
    {
        // A preferred height wins; otherwise 36 dip is used, for example 72 px at density 2.0.
        if (m_PreferableSize.IsHeightSet())
            return GetPreferableHeight();
        if (s_Height == 0)
            s_Height = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 36,
                    CFxApplication.GetApplication().getResources().getDisplayMetrics());
        return s_Height;
    }

    @Override
    public void Validate() { m_Valid.set(true); }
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


    // native handlers
    private native void onValueChanged(long iAddress, int value);
}

/*
 * Builds a horizontal row of equally weighted buttons that work as one choice control, and reports
 * the chosen position to native code. Callers on other threads hand their work to the active
 * document's UI thread. A click updates the selected state at once, then posts the native callback
 * through the application message queue. The index, handle and visibility are atomics because both
 * the UI thread and queued work read them. Preferred sizes and shared dip-based fallbacks answer
 * the CFxLayoutItem size queries.
 */
package com.pelvaria.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxMessageQueue;
import com.pelvaria.ares.R;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class CFxSegmentedControl extends LinearLayout implements CFxLayoutItem
{
    /**
     * Position of the selected button; -1, the start value, means none is selected.
     */
    private AtomicInteger m_iCurrentIndex;
    private int m_bBlockSignals;
    float m_Weight = 0;
    private AtomicBoolean m_bVisibility = new AtomicBoolean(true);
    CFxLayoutItem m_Parent = null;
    AtomicBoolean m_Valid = new AtomicBoolean(true);
    CFxPreferableSizeHandler m_PreferableSize;
    /**
     * Handle of the native counterpart, set through SetThis and passed back in
     * onCurrentIndexChanged; zero means nothing is bound.
     */
    private AtomicLong m_iAddress;

    public void SetThis(long iAddress) { m_iAddress.set(iAddress); }
    public long GetThis() { return m_iAddress.get(); }

    public CFxSegmentedControl()
    {
        // Uses the application context. Init is deferred to the active document's UI thread, so
        // orientation and layout params are not yet set when the constructor returns.
        super(CFxApplication.GetApplication());
        m_iCurrentIndex = new AtomicInteger(-1);
        m_PreferableSize = new CFxPreferableSizeHandler();
        m_iAddress = new AtomicLong();
        CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Init(CFxApplication.GetApplication().GetActiveDocument());
            }
        });
    }

    public CFxSegmentedControl(Context context, AttributeSet attrs)
    {
        // Inflation path, already on the UI thread, so Init runs directly.
        super(context, attrs);
        m_iCurrentIndex = new AtomicInteger(-1);
        m_PreferableSize = new CFxPreferableSizeHandler();
        m_iAddress = new AtomicLong();
        Init(context);
    }

    void Init(Context context)
    {
        m_bBlockSignals = 0;
        setOrientation(LinearLayout.HORIZONTAL);
        setLayoutParams(new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    void AddItems(final String [] names)
    {

        // One params object is shared by every button. Each button has weight 1 and wraps its
        // content, so the row's spare width is split equally among them.
        final LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lParams.weight = 1;
        CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                for (int i = 0; i < names.length; i++)
                {
                    String s = names[i];
                    Button button = new Button(getContext());
                    button.setText(s);
                    button.setLayoutParams(lParams);

                    final int index = i; // to be able to use it in onClickListener
                    button.setOnClickListener(new OnClickListener(){
                        @Override public void onClick(View v) { ItemSelected(index);}
                    });
                    // The first button gets the left-end background and the last gets the
                    // right-end one. With a single name both tests fail, so that button gets the
                    // middle background.
                    if(names.length > 1 && i == 0)
                        button.setBackground(getResources().getDrawable(R.drawable.segmented_control_button_left));
                    else if(names.length > 1 && i == names.length - 1)
                        button.setBackground(getResources().getDrawable(R.drawable.segmented_control_button_right));
                    else
                        button.setBackground(getResources().getDrawable(R.drawable.segmented_control_button_middle));

                    button.setTextColor(Color.WHITE);
                    // A null transformation shows the text exactly as given, with no all-caps
                    // transformation from the theme.
                    button.setTransformationMethod(null);

                    button.setPadding(1, 1, 1, 1);

                    // Buttons are appended, so each click index matches the child position only
                    // while the row held no buttons before this call.
                    addView(button);
                }
            }
        });
    }


    /**
     * Out-of-range indexes are dropped silently on the UI thread. Unlike a click, this path never
     * calls the native handler.
     */
    public void SetCurrentIndex(final int index)
    {
        CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (index >= 0 && index < getChildCount()) {
                    m_iCurrentIndex.set(index);
                    SetAppearance();
                }
            }
        });
    }

    /**
     * Casts every child to Button, so only buttons may be added. Only the child at the current
     * index is marked selected, and -1 selects none.
     */
    void SetAppearance()
    {
        for (int i = 0; i < getChildCount(); i++)
        {
            Button btn = (Button)getChildAt(i);
            btn.setSelected((m_iCurrentIndex.get()) == i);
        }
    }

    /**
     * Runs on the UI thread from a button click. The index and look change immediately, but the
     * queued native call reads the index when it runs, so two quick clicks can both report the
     * later one.
     */
    public void ItemSelected(int itemIndex)
    {
        m_iCurrentIndex.set(itemIndex);
        SetAppearance();

        CFxMessageQueue messQueue = CFxApplication.GetApplication().GetMessageQueue();
        messQueue.PostMessage(messQueue.new CFxWorkingThreadUIAction(
            new Runnable()
            {
                @Override
                public void run()
                {
                    // A zero handle means SetThis has not bound a native object, so the
                    // notification is dropped.
                    if (m_iAddress.get() != 0)
                        onCurrentIndexChanged(m_iAddress.get(), m_iCurrentIndex.get());
                }
            }
        ));

    }

    public void SetPreferableSize(int iDipWidth, int iDipHeight)
    {
        m_PreferableSize.SetDipWidth(iDipWidth);
        m_PreferableSize.SetDipHeight(iDipHeight);
    }

    @Override public int GetPreferableWidth() { return m_PreferableSize.GetPixelWidth();}
    @Override public int GetPreferableHeight() { return m_PreferableSize.GetPixelHeight();}

    /**
     * Pixel fallbacks are computed once and shared by every instance, using the display metrics
     * current at that time.
     */
    static int s_Height = 0;
    static int s_WidthM = 0;
    @Override
    public int GetCalculatedWidth()
    {
        if (m_PreferableSize.IsWidthSet())
            return GetPreferableWidth();
        // Used only when no preferred width is set. Example: at display density 2.0, 158 dip
        // becomes 316 px.
        if (s_WidthM == 0)
            s_WidthM = (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, 158,// give initial width if it is not defined from xml
                CFxApplication.GetApplication().getResources().getDisplayMetrics());

        return s_WidthM;
    }

    @Override
    public int GetCalculatedHeight()
    {
        if (m_PreferableSize.IsHeightSet())
            return GetPreferableHeight();
        // Example: at density 3.0, 36 dip becomes 108 px.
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
    private native void onCurrentIndexChanged(long iAddress, int index);
}

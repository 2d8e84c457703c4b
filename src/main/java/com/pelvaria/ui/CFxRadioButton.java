/*
 * A radio button that reports user clicks and check changes to native code through the
 * application's message queue, tagged with the handle set by SetThis. Calls to SetChecked run on
 * the active document's UI thread with a block flag raised, so they send no native callback. It
 * also serves as a CFxLayoutItem. Preferred sizes are kept in dips by a size handler, and the
 * calculated height falls back to a shared 36-dip default. Validity, weight, visibility and parent
 * are stored values that the layout code reads.
 */
package com.pelvaria.ui;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.RadioButton;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxMessageQueue;
import com.pelvaria.ares.R;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

public class CFxRadioButton extends RadioButton implements CompoundButton.OnCheckedChangeListener, View.OnClickListener, CFxLayoutItem {

    /**
     * Handle set by SetThis and passed first to the native onClicked and onToggled callbacks; the
     * queued runnables read it when they run, not when they are posted.
     */
    private long m_iAddress;
    /**
     * Last value given to setEnabled; CFxRadioGroup.Validate combines it with the group's own
     * enabled state.
     */
    boolean m_bEnabled = true;
    /**
     * Checked state last requested by the caller or reported by the widget. It is kept even while
     * the button has no parent, so CFxRadioGroup.Validate can apply it after adding the view.
     */
    boolean m_bChecked = false;
    // Suppresses listener callbacks while the checked state is changed programmatically
    private AtomicBoolean m_bBlockSignal = new AtomicBoolean(false);

    public void SetThis(long i) {
        m_iAddress = i;
    }

    public long GetThis() {
        return m_iAddress;
    }

    /**
     * Builds on the application context; like the other constructors it ends with init, so every
     * instance gets the same listeners and styling.
     */
    public CFxRadioButton() {
        super(CFxApplication.GetApplication());
        init();
    }

    public CFxRadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();

    }

    public CFxRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CFxRadioButton(Context context) {
        super(context);
        init();
    }

    @Override
    public void setEnabled(boolean b) {
        super.setEnabled(b);
        m_bEnabled = b;
        setTextColor(getResources().getColor(m_bEnabled ? R.color.light : R.color.clone));
    }

    /**
     * Sets the width to WRAP_CONTENT each time the button is attached, replacing whatever width
     * the parent's layout params carried.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        ViewGroup.LayoutParams l = getLayoutParams();
        l.width = ViewGroup.LayoutParams.WRAP_CONTENT;
        setLayoutParams(l);
    }


    /**
     * Registers this object as its own click and check listener, clears the block flag, and
     * applies the text color, 13 sp text and the radio_button drawable. It also sets a 10-dip left
     * padding, e.g. 20 px at density 2.0.
     */
    void init() {
        m_PreferableSize = new CFxPreferableSizeHandler();
        setOnClickListener(this);
        setOnCheckedChangeListener(this);
        m_bBlockSignal.set(false);
        setTextColor(getResources().getColor(R.color.light));
        setTextSize(13);
        setPadding((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()), 0, 0, 0);
        setButtonDrawable(R.drawable.radio_button);
    }


    /**
     * Posts to the active document's UI thread, so it can be called from any thread; the text
     * changes later, not on return.
     */
    public void SetText(String s) {
        final String f = s;
        CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setText(f);
            }
        });
    }

    /**
     * The state is recorded first. Without a parent nothing is posted, and the stored value waits
     * for CFxRadioGroup.Validate to call this again after attaching the view.
     */
    public void SetChecked(boolean b) {
        m_bChecked = b;
        if (getParent() == null) {
            return;
        }
        final boolean fb = b;
        CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Raising the flag around setChecked makes onCheckedChanged and onClick return
                // early, so this change is not reported to native code; clearing it afterwards
                // lets later taps report normally.
                m_bBlockSignal.set(true);
                setChecked(fb);
                requestFocus();
                m_bBlockSignal.set(false);
            }
        });
    }

    @Override
    public void onCheckedChanged(CompoundButton arg0, final boolean bValue) {
        if (m_bBlockSignal.get())
            return;
        m_bChecked = bValue;
        final CFxRadioButton rThis = this;
        CFxMessageQueue q = CFxApplication.GetApplication().GetMessageQueue();
        q.PostMessage(q.new CFxWorkingThreadUIAction(new Runnable() {
            @Override
            public void run() {
                rThis.onToggled(m_iAddress, bValue);
            }
        }));
    }

    @Override
    public void onClick(View v1) {
        if (m_bBlockSignal.get())
            return;
        final CFxRadioButton rThis = this;
        CFxMessageQueue q = CFxApplication.GetApplication().GetMessageQueue();
        q.PostMessage(q.new CFxWorkingThreadUIAction(new Runnable() {
            @Override
            public void run() {
                rThis.onClicked(m_iAddress);
            }
        }));
    }

    @Override
    public int getCompoundPaddingLeft() {
        int left = super.getCompoundPaddingLeft();
        if (Build.VERSION.SDK_INT < 17) {
            return 50;
        }
        return left;
    }

    @Override
    public void SetPreferableSize(int sx, int sy) {
        m_PreferableSize.SetDipWidth(sx);
        m_PreferableSize.SetDipHeight(sy);
    }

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
        if (m_PreferableSize.IsWidthSet())
            return m_PreferableSize.GetPixelWidth();
        return ViewGroup.LayoutParams.MATCH_PARENT;
    }

    /**
     * Shared by all instances. It is computed once from 36 dip on first use, e.g. 72 px at density
     * 2.0, and then reused; zero means not yet computed.
     */
    static int s_Height;

    @Override
    public int GetCalculatedHeight() {
        if (m_PreferableSize.IsHeightSet())
            return m_PreferableSize.GetPixelHeight();

        if (s_Height == 0) s_Height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 36, CFxApplication.GetApplication().getResources().getDisplayMetrics());
        return s_Height;
    }

    @Override
    public void Validate() {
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

    /**
     * Native handlers that receive the handle stored by SetThis.
     */
    private native void onClicked(long iObject);

    private native void onToggled(long iObject, boolean bValue);
    /**
     * Created in init, so it exists whichever constructor ran.
     */
    CFxPreferableSizeHandler m_PreferableSize;

    @Override
    public boolean IsWidthExpanding() {
        return false;
    }

    @Override
    public boolean IsHeightExpanding() {
        return false;
    }

    @Override
    public Vector<CFxLayoutItem> GetChildren() {
        return null;
    }
}

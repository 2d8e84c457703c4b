/*
 * A radio group that lays out CFxRadioButton items for the CFxLayoutItem layout code. Buttons
 * passed to AddRadioButton are queued in CFxLayoutData and become child views in Validate.
 * Validate also applies each button's stored enabled and checked state. The measured height is the
 * preferred height if one is set, otherwise the sum of the buttons' calculated heights, while the
 * calculated width is always MATCH_PARENT.
 */
package com.pelvaria.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.pelvaria.ares.CFxApplication;

import java.util.Vector;
import java.util.concurrent.atomic.AtomicBoolean;

public class CFxRadioGroup extends RadioGroup implements CFxLayoutItem {

    /**
     * Handle stored by SetThis; within this class only GetThis reads it.
     */
    private long m_iAddress;

    void SetThis(long i) {
        m_iAddress = i;
    }

    long GetThis() {
        return m_iAddress;
    }

    /**
     * Creates the size handler and layout data that GetCalculatedHeight, AddRadioButton and
     * Validate rely on; turning off dividers is posted to the active document's UI thread.
     */
    public CFxRadioGroup() {
        super(CFxApplication.GetApplication());
        m_PreferableSize = new CFxPreferableSizeHandler();
        m_LayoutData = new CFxLayoutData();
        CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                setShowDividers(RadioGroup.SHOW_DIVIDER_NONE);
            }
        });

    }


    public CFxRadioGroup(Context context) {
        super(context);
    }

    public CFxRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }





    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            if (v instanceof CFxRadioButton){
                v.setEnabled(enabled);
            }
        }
    }

    /**
     * Makes this group the button's layout parent and invalidates the button's branch before
     * queuing it in the layout data; the view itself is attached later, in Validate.
     */
    public void AddRadioButton(CFxRadioButton button) {
        button.SetParent(this);
        CFxLayoutData.InvalidateBranch(button);
        m_LayoutData.AddItem(button, 1);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(getMeasuredWidth(), GetCalculatedHeight());
    }

    CFxPreferableSizeHandler m_PreferableSize;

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
        return LayoutParams.MATCH_PARENT;
    }

    static int s_Height;

    @Override
    public int GetCalculatedHeight() {
        if (m_PreferableSize.IsHeightSet())
            return m_PreferableSize.GetPixelHeight();
        int total = 0;
        for (int i = 0; i < m_LayoutData.GetChildren().size(); i++) {
            CFxRadioButton b = (CFxRadioButton) m_LayoutData.GetChildren().get(i);
            total +=  b.GetCalculatedHeight() ;
        }
        return total;
    }

    @Override
    public void Validate() {
        setVisibility(m_bVisibility.get() ? VISIBLE : GONE);
        Vector<CFxLayoutItem> v = m_LayoutData.GetAdded();
        for (int i = 0; i < v.size(); i++) {
            CFxLayoutItem item = v.get(i);
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // A preferred height equal to MATCH_PARENT falls back to the item's calculated height;
            // a height-expanding item overrides both with MATCH_PARENT.
            int pix_height = item.GetPreferableHeight();
            if (pix_height != LayoutParams.MATCH_PARENT)
                layoutParams.height = pix_height;
            else
                layoutParams.height = item.GetCalculatedHeight();
            layoutParams.gravity = Gravity.CENTER_VERTICAL;
            if (item.IsHeightExpanding())
                layoutParams.height = LayoutParams.MATCH_PARENT;

            // addView must come before SetChecked, because CFxRadioButton.SetChecked posts nothing
            // while the button has no parent.
            addView((View) item, layoutParams);
            CFxRadioButton b = (CFxRadioButton) item;
            // A button ends up enabled only if both it and the group are enabled.
            b.setEnabled(b.m_bEnabled && isEnabled());

            b.SetChecked(b.m_bChecked);
        }

        // Clearing the added list keeps the next Validate from adding the same views again.
        m_LayoutData.GetAdded().clear();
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

    private CFxLayoutData m_LayoutData;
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

    @Override
    public Vector<CFxLayoutItem> GetChildren() {
        return null;
    }

    @Override
    public boolean IsWidthExpanding() {
        return false;
    }

    @Override
    public boolean IsHeightExpanding() {
        return false;
    }

}

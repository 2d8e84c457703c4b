/*
 * Gives a NumberPicker a slot for a native handle and a static helper that sets its value on the
 * active document's UI thread, so callers on any thread can update it.
 */
package com.pelvaria.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import com.pelvaria.ares.CFxApplication;

public class CFxSpinBox extends NumberPicker
{
    private long m_iAddress;
    void SetThis(long iAddress) { m_iAddress = iAddress; }
    long GetThis() { return m_iAddress; }
	

    public CFxSpinBox(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    

    /**
     * Takes the target picker explicitly. The value is applied later, when the UI thread runs the
     * posted task.
     */
    static void SetValue(CFxSpinBox sb, int iValue)
    {
        final CFxSpinBox sp = sb;
		final int value = iValue;
		
        CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                sp.setValue(value);
			}
        });        		
    }
}

/*
 * Keeps a row of toggles, one per snap name, in step with the bits of OSMODE. SetVisible reads
 * OSMODE through ParseDIESEL on the caller's thread and then, on the UI thread, checks each toggle
 * from that value with m_bUpdating raised, so these changes are not sent back as commands. A
 * toggle the user flips changes only its own bit in m_iMode and sends the whole mask. The
 * constructor adds the strip, hidden, to main_layout below top_bar.
 */
package com.pelvaria.ares;

import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ToggleButton;

/**
 * Class CFxEsnapChooser
 *
 * A strip of entity snap toggles below the command bar, shown while a prompt asks for a point.
 * The toggles show and switch the bits of the OSMODE system variable: it is read through DIESEL
 * when the strip is shown and set with a transparent _SETVARIABLE.
 */
public class CFxEsnapChooser
{
    private static final String[] SNAP_NAMES = {"End", "Mid", "Cen", "Int", "Per", "Tan", "Nea"};
    /**
     * SNAP_BITS[i] is the bit of SNAP_NAMES[i], so both arrays must keep the same length and
     * order.
     */
    private static final int[] SNAP_BITS = {1, 2, 4, 32, 128, 256, 512};

    private CFxDocumentActivity m_Document;
    private LinearLayout m_View;
    private ToggleButton[] m_Toggles;
    /**
     * The last OSMODE value read or sent; bits that have no toggle are carried along unchanged.
     */
    private int m_iMode;
    /**
     * True while SetVisible sets the toggles, so their listeners do not issue commands for those
     * changes.
     */
    private boolean m_bUpdating;

    public CFxEsnapChooser(CFxDocumentActivity document)
    {
        m_Document = document;
        m_iMode = 0;
        m_bUpdating = false;

        m_View = new LinearLayout(document);
        m_View.setOrientation(LinearLayout.HORIZONTAL);
        m_View.setBackgroundColor(0xCCEEEEEE);
        m_View.setVisibility(View.GONE);

        int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
                document.getResources().getDisplayMetrics());

        m_Toggles = new ToggleButton[SNAP_NAMES.length];
        for (int i = 0; i < SNAP_NAMES.length; i++)
        {
            final int bit = SNAP_BITS[i];
            ToggleButton toggle = new ToggleButton(document);
            toggle.setText(SNAP_NAMES[i]);
            toggle.setTextOn(SNAP_NAMES[i]);
            toggle.setTextOff(SNAP_NAMES[i]);
            toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
            {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
                {
                    if (m_bUpdating)
                        return;
                    // Example: with mode 3 (End and Mid), checking Cen gives 3 | 4 = 7, and
                    // unchecking End then gives 7 & ~1 = 6.
                    m_iMode = isChecked ? (m_iMode | bit) : (m_iMode & ~bit);
                    m_Document.ExecuteCommand("'_SETVARIABLE\nOSMODE\n" + m_iMode + "\n");
                }
            });
            m_Toggles[i] = toggle;
            m_View.addView(toggle, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height));
        }

        RelativeLayout mainLayout = (RelativeLayout) document.findViewById(R.id.main_layout);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        params.addRule(RelativeLayout.BELOW, R.id.top_bar);
        mainLayout.addView(m_View, params);
    }

    /**
     * Called by the prompt (on the core's thread): the snap modes are read here, the strip is
     * updated on the UI thread.
     */
    public void SetVisible(final boolean bVisible)
    {
        // Only showing reads the variable; hiding posts the current mode, which the hide branch
        // never uses.
        final int mode = bVisible ? ReadMode() : m_iMode;

        m_Document.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (bVisible)
                {
                    m_iMode = mode;
                    m_bUpdating = true;
                    for (int i = 0; i < m_Toggles.length; i++)
                        m_Toggles[i].setChecked((mode & SNAP_BITS[i]) != 0);
                    m_bUpdating = false;
                    // Keeps the strip drawn above views added to main_layout after it.
                    m_View.bringToFront();
                }
                m_View.setVisibility(bVisible ? View.VISIBLE : View.GONE);
            }
        });
    }

    /**
     * Returns 0, which checks no toggle, when DIESEL gives null or text that is not an integer; "
     * 3 " is trimmed and gives 3.
     */
    private static int ReadMode()
    {
        String value = CFxJNIEntryPoint.ParseDIESEL("$(getvar,OSMODE)");
        if (value == null)
            return 0;
        try
        {
            return Integer.parseInt(value.trim());
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }
}

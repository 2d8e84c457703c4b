package com.pelvaria.ares;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;

/**
 * Class CFxKeywordLayout
 *
 * The row of keyword buttons of a prompt (in the keywords panel). A tap answers the pending input
 * with that keyword, as if it had been typed into the command bar.
 */
public class CFxKeywordLayout extends LinearLayout implements View.OnClickListener
{
    private String[] m_Keywords = new String[0];
    private String[] m_Abbreviations = new String[0];

    public CFxKeywordLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void setKeywords(String[] keywords, String[] abbreviations)
    {
        m_Keywords = keywords;
        m_Abbreviations = abbreviations;

        removeAllViews();
        for (int i = 0; i < keywords.length; i++)
        {
            Button button = new Button(getContext());
            button.setText(keywords[i]);
            button.setAllCaps(false);
            button.setTag(i);
            button.setOnClickListener(this);
            addView(button, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        }
    }

    @Override
    public void onClick(View v)
    {
        CFxUserIO userIO = CFxApplication.GetApplication().GetUserIO();
        if (!userIO.IsInsideMessageLoop())
            return;

        int i = (Integer) v.getTag();
        // the keyword itself, or its abbreviation where no keyword text is given
        String keyword = m_Keywords[i];
        if (keyword.isEmpty() && i < m_Abbreviations.length)
            keyword = m_Abbreviations[i];

        // answered like a string typed into the command bar and confirmed
        userIO.SetResult(5005);
        userIO.SetRawUserInput(keyword);
        CFxApplication.GetApplication().GetMessageLoop().Exit();
    }
}

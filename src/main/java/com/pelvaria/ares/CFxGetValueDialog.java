package com.pelvaria.ares;

import android.text.InputType;

/**
 * Class CFxGetValueDialog
 *
 * Asks for a number while the core's message loop is suspended; GetResult() gives the entered
 * value as text ("" when cancelled).
 */
public class CFxGetValueDialog extends CFxGetStringDialog
{
    public CFxGetValueDialog()
    {
        super();
    }

    public CFxGetValueDialog(String title, String initial)
    {
        super(title, initial, initial.length());
    }

    @Override
    protected int GetInputType()
    {
        return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED | InputType.TYPE_NUMBER_FLAG_DECIMAL;
    }
}

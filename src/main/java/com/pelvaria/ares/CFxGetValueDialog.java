package com.pelvaria.ares;

/**
 * Class CFxGetValueDialog
 *
 * The dialog type that CFxUserIO.showGetValueDialog takes; it asks as CFxGetStringDialog does.
 */
public class CFxGetValueDialog extends CFxGetStringDialog
{
    /** for the system, which recreates the dialog without a waiting loop */
    public CFxGetValueDialog()
    {
    }

    /** a dialog that the waiting loop shows, resumed once when it goes away */
    public CFxGetValueDialog(String title, String initial, int cursorPos)
    {
        super(title, initial, cursorPos);
    }
}

package com.pelvaria.ares;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputType;
import android.widget.EditText;

/**
 * Class CFxGetStringDialog
 *
 * Asks for a text while the core's message loop is suspended (CFxUserIO.GetString). OK answers
 * with the text (result 5005), Cancel, Back or a tap outside with an empty text (result -5002).
 * Either way the suspended loop is resumed once, when the dialog goes away.
 */
public class CFxGetStringDialog extends DialogFragment
{
    private String m_Title;
    private String m_Initial;
    private int m_iCursorPos;
    private EditText m_Edit;
    private String m_Result;
    // set only for a dialog that a waiting loop created; one recreated by the system has no loop
    private boolean m_bWaiting;

    public CFxGetStringDialog()
    {
        m_bWaiting = false;
    }

    /**
     * @param cursorPos where the cursor stands in the initial text, e.g. before a file name's
     *                  extension
     */
    public CFxGetStringDialog(String title, String initial, int cursorPos)
    {
        m_Title = title;
        m_Initial = initial;
        m_iCursorPos = cursorPos;
        m_Result = null;
        m_bWaiting = true;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (!m_bWaiting)
            setShowsDialog(false);
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        m_Edit = new EditText(getActivity());
        m_Edit.setInputType(InputType.TYPE_CLASS_TEXT);
        m_Edit.setSingleLine(true);
        if (m_Initial != null)
        {
            m_Edit.setText(m_Initial);
            m_Edit.setSelection(Math.max(0, Math.min(m_iCursorPos, m_Initial.length())));
        }

        return new AlertDialog.Builder(getActivity())
                .setTitle(m_Title)
                .setView(m_Edit)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        Answer(m_Edit.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    @Override
    public void onStart()
    {
        super.onStart();
        if (!m_bWaiting)
            dismissAllowingStateLoss();
    }

    private void Answer(String text)
    {
        m_Result = text;
        CFxUserIO userIO = CFxApplication.GetApplication().GetUserIO();
        userIO.SetResult(5005);
        userIO.SetRawUserInput(text);
    }

    @Override
    public void onDismiss(DialogInterface dialog)
    {
        super.onDismiss(dialog);
        if (!m_bWaiting)
            return;
        m_bWaiting = false;

        if (m_Result == null)
        {
            m_Result = "";
            CFxApplication.GetApplication().GetUserIO().SetRawUserInput("");
        }
        CFxApplication.GetApplication().GetMessageLoop().Resume();
    }

    /**
     * The answered text; "" when cancelled, null while the dialog is open.
     */
    public String GetResult()
    {
        return m_Result;
    }
}

/*
 * Shows a progress dialog with a title and a message, optionally with an abort button wired to a
 * listener supplied by the caller. newInstance stores all three in the fragment arguments, and
 * onCreateDialog reads them back when the dialog is built. The listener travels as a Parcelable.
 * Since writeToParcel stores nothing, a listener restored from a parcel comes from CREATOR and its
 * onCancelled does nothing.
 */
package com.pelvaria.ares;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

public class CFxLoadingDialog extends DialogFragment
{

private static final String LOG_TAG = "CFxLoadingDialog";

/*=====================================================================================
 * Public invocation
 */

public static CFxLoadingDialog newInstance(String title, String message, OnCancelListener cancelListener)
{
    CFxLoadingDialog dlg = new CFxLoadingDialog();
    Bundle data = new Bundle();
    data.putString("title", title);
    data.putString("message", message);
    // The listener lives in the arguments Bundle alongside the texts; a null listener means no
    // abort button is added.
    data.putParcelable("listener", cancelListener);
    dlg.setArguments(data);
    return dlg;
}

/*=====================================================================================
 * Dialog creation
 */

@Override
public Dialog onCreateDialog(Bundle savedInstanceState)
{
    final View view = getActivity().getLayoutInflater().inflate(R.layout.dialog_loading, null, false);
    final OnCancelListener cancelListener = getArguments().getParcelable("listener");
    // Missing keys fall back to empty strings.
    String title = getArguments().getString("title", "");
    String message = getArguments().getString("message", "");


    TextView loadingText = (TextView) view.findViewById(R.id.loading_text);
    loadingText.setText(message);

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
            .setView(view)
            .setTitle(title)
            .setCancelable(false)
            ;
    if (cancelListener != null) {
        builder.setNegativeButton(R.string.dlgabort, new DialogInterface.OnClickListener(){

            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                // The listener runs before dismiss, so it is called while the dialog is still
                // showing.
                cancelListener.onCancelled();
                dismiss();
            }
        });
    }
    // The builder both creates and shows the dialog, and the shown dialog is what this method
    // returns.
    return builder.show();
}

/*=====================================================================================
 * Listeners
 */

public static abstract class OnCancelListener
        implements Parcelable
{
    @Override
    public int describeContents()
    {
        return 0;
    }

    /**
     * Nothing is written, so a parcelled listener carries no state.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
    }

    public static final Parcelable.Creator<OnCancelListener> CREATOR = new Parcelable.Creator<OnCancelListener>()
    {
        @Override
        public OnCancelListener createFromParcel(Parcel source)
        {
            // The original callback cannot be restored; the abort button then only closes the dialog.
            return new OnCancelListener()
            {
                @Override
                public void onCancelled()
                {
                }
            };
        }

        @Override
        public OnCancelListener[] newArray(int size)
        {
            return new OnCancelListener[size];
        }
    };

    /**
     * Called from the abort button, just before the dialog is dismissed.
     */
    public abstract void onCancelled();
}

}

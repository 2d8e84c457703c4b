/*
 * A ProgressDialog belonging to the active document, driven by three static methods. Each method
 * fetches the active document's progressor, returns early if there is no document, and hands its
 * work to the UI thread with runOnUiThread. m_bVisible, changed only inside those runnables,
 * records whether this class has shown the dialog. MeterProgress shows the dialog on its first
 * call, and StopProgressor dismisses it only after that.
 */
package com.pelvaria.ares;

import android.app.ProgressDialog;
import android.content.Context;

public class CFxProgressor extends ProgressDialog {
    private boolean m_bVisible = false;

    public CFxProgressor(Context context) {
        super(context);
    }

    /**
     * Sets the title and message and resets progress to 0 without showing the dialog; it appears
     * on the next MeterProgress call.
     */
    public static void StartProgressor(String text) {
        CFxDocumentActivity activity = CFxApplication.GetApplication().GetActiveDocument();
        if (activity == null)
            return;

        final CFxProgressor progressor = activity.GetProgressor();

        final String displayString = text;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressor.setTitle("Please wait...");
                progressor.setMessage(displayString);
                progressor.setProgress(0);
            }
        });
    }

    public static void StopProgressor() {
        CFxDocumentActivity activity = CFxApplication.GetApplication().GetActiveDocument();
        if (activity == null)
            return;

        final CFxProgressor progressor = activity.GetProgressor();

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (progressor.m_bVisible) {
                    progressor.dismiss();
                    progressor.m_bVisible = false;
                }
            }
        });
    }

    /**
     * dPos is truncated toward zero: 42.9 gives 42, and -1.5 gives -1 with spinner style.
     */
    public static void MeterProgress(double dPos) {
        CFxDocumentActivity activity = CFxApplication.GetApplication().GetActiveDocument();
        if (activity == null)
            return;

        final CFxProgressor progressor = activity.GetProgressor();
        int meter = (int)dPos;

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(dPos < 0.00) // negative position shows an indeterminate spinner
                    progressor.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                else
                    progressor.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);

                // The first call after a dismiss sets the style, shows the dialog and marks it
                // visible; later calls only restyle it and update the meter.
                if(!progressor.m_bVisible) {
                    progressor.setProgressStyle(dPos < 0.00?ProgressDialog.STYLE_SPINNER:ProgressDialog.STYLE_HORIZONTAL);
                    progressor.show();

                    progressor.m_bVisible = true;
                }

                progressor.setProgress(meter);
            }
        });
    }
}

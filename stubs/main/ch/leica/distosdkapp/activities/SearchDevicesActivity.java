// Stand-in for the Leica DISTO SDK sample app's parts (a laser distance meter's SDK, not served): the device search
// dialog. With no Bluetooth or WLAN link to a meter the search finds no device, so the dialog
// says so and leaves the clipboard's device as it is.
package ch.leica.distosdkapp.activities;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Bundle;

public class SearchDevicesActivity extends DialogFragment
{
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState)
    {
        return new AlertDialog.Builder(getActivity())
                .setTitle("DISTO devices")
                .setMessage("No device found.")
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}

package com.pelvaria.ares;

import android.app.Activity;
import android.content.Intent;

/**
 * Connects a Bluetooth distance meter: the device list lets the user pick a device, then the
 * distance dialog connects to the picked address and takes measurements.
 */
public class CFxBluetoothManager
{
    private static final int REQUEST_CONNECT_DEVICE = 13402;

    /**
     * Returns at once; the device list and the dialog run on the active document's UI thread.
     */
    public void Connect()
    {
        final CFxDocumentActivity document = CFxApplication.GetApplication().GetActiveDocument();
        document.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                Intent intent = new Intent(document, CFxDeviceListActivity.class);
                document.doActForResult(intent, REQUEST_CONNECT_DEVICE, new CFxDocumentActivity.ResultListener()
                {
                    @Override
                    public void onActivityResult(int requestCode, int resultCode, Intent data)
                    {
                        // Back or no adapter gives RESULT_CANCELED, and nothing is connected.
                        if (resultCode != Activity.RESULT_OK || data == null)
                            return;
                        String address = data.getStringExtra(CFxDeviceListActivity.EXTRA_DEVICE_ADDRESS);
                        if (address == null)
                            return;
                        CFxGetDistanceDialog dialog = CFxGetDistanceDialog.newInstance(address);
                        dialog.show(document.getFragmentManager(), "getDistance");
                    }
                });
            }
        });
    }
}

// Stand-in for the Leica DISTO SDK (a laser distance meter's SDK, not served): the device manager.
// With no Bluetooth or WLAN link to a meter there are no device broadcasts to listen to, so
// registering the receivers registers nothing.
package ch.leica.sdk.Devices;

import android.content.Context;

public class DeviceManager
{
    private DeviceManager()
    {
    }

    public static DeviceManager getInstance(Context context)
    {
        return new DeviceManager();
    }

    public void registerReceivers(Context context)
    {
    }
}

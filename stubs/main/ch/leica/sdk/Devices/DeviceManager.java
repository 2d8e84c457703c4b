// Stand-in for the Leica DISTO SDK (a laser distance meter's SDK, not served): the device manager.
// With no Bluetooth or WLAN link to a meter there are no device broadcasts to listen to, so
// registering the receivers registers nothing.
package ch.leica.sdk.Devices;

import android.content.Context;

public class DeviceManager
{
    private static DeviceManager m_Instance = null;

    private DeviceManager()
    {
    }

    public static synchronized DeviceManager getInstance(Context context)
    {
        if (m_Instance == null)
            m_Instance = new DeviceManager();
        return m_Instance;
    }

    public void registerReceivers(Context context)
    {
    }
}

// Stand-in for the Leica DISTO SDK sample app's parts (a laser distance meter's SDK, not served): the data shared
// with the device information screen: the device chosen in the search, null while none is.
package ch.leica.distosdkapp.clipboard;

import ch.leica.sdk.Devices.Device;

public class InformationActivityData
{
    public Device device = null;
}

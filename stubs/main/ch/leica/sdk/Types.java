// Stand-in for the Leica DISTO SDK (a laser distance meter's SDK, not served): the kinds of link,
// device and command.
package ch.leica.sdk;

public class Types
{
    public enum ConnectionType
    {
        ble,
        wifi
    }

    public enum DeviceType
    {
        Disto,
        Yeti
    }

    public enum Commands
    {
        Distance,
        DistanceDC,
        MeasurePolar
    }
}

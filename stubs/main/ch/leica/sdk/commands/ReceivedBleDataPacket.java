// Stand-in for the Leica DISTO SDK (a laser distance meter's SDK, not served): a packet received
// over Bluetooth LE, with the distance in metres.
package ch.leica.sdk.commands;

public class ReceivedBleDataPacket extends ReceivedDataPacket
{
    private final double m_Distance;

    public ReceivedBleDataPacket(String dataId, double distance)
    {
        super(dataId);
        m_Distance = distance;
    }

    public double getDistance()
    {
        return m_Distance;
    }
}

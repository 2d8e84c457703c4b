// Stand-in for the Leica DISTO SDK (a laser distance meter's SDK, not served): a packet received
// from a Yeti device, with its basic measurements (distance in metres).
package ch.leica.sdk.commands;

public class ReceivedYetiDataPacket extends ReceivedDataPacket
{
    public static class BasicMeasurements
    {
        private final double m_Distance;

        public BasicMeasurements(double distance)
        {
            m_Distance = distance;
        }

        public double getDistance()
        {
            return m_Distance;
        }
    }

    private final BasicMeasurements m_BasicMeasurements;

    public ReceivedYetiDataPacket(String dataId, BasicMeasurements basicMeasurements)
    {
        super(dataId);
        m_BasicMeasurements = basicMeasurements;
    }

    public BasicMeasurements getBasicMeasurements()
    {
        return m_BasicMeasurements;
    }
}

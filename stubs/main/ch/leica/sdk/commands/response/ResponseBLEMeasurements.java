// Stand-in for the Leica DISTO SDK (a laser distance meter's SDK, not served): a measurement
// answered over Bluetooth LE.
package ch.leica.sdk.commands.response;

import ch.leica.sdk.commands.MeasuredValue;

public class ResponseBLEMeasurements extends Response
{
    private final MeasuredValue m_DistanceValue;

    public ResponseBLEMeasurements(MeasuredValue distanceValue)
    {
        super(null);
        m_DistanceValue = distanceValue;
    }

    public MeasuredValue getDistanceValue()
    {
        return m_DistanceValue;
    }
}

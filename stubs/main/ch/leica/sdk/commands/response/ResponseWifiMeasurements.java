// Stand-in for the Leica DISTO SDK (a laser distance meter's SDK, not served): a measurement
// answered over WLAN.
package ch.leica.sdk.commands.response;

import ch.leica.sdk.commands.MeasuredValue;

public class ResponseWifiMeasurements extends Response
{
    private final MeasuredValue m_DistanceValue;

    public ResponseWifiMeasurements(MeasuredValue distanceValue)
    {
        super(null);
        m_DistanceValue = distanceValue;
    }

    public MeasuredValue getDistanceValue()
    {
        return m_DistanceValue;
    }
}

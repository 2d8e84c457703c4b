// Stand-in for the Leica DISTO SDK (a laser distance meter's SDK, not served): a packet of received
// data; dataId names what it carries.
package ch.leica.sdk.commands;

public abstract class ReceivedDataPacket
{
    public final String dataId;

    protected ReceivedDataPacket(String dataId)
    {
        this.dataId = dataId;
    }
}

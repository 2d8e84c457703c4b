// Stand-in for the Leica DISTO SDK (a laser distance meter's SDK, not served): data a device sent,
// holding one packet.
package ch.leica.sdk.commands;

public class ReceivedData
{
    public ReceivedDataPacket dataPacket;

    public ReceivedData(ReceivedDataPacket dataPacket)
    {
        this.dataPacket = dataPacket;
    }
}

// Stand-in for the Leica DISTO SDK (a laser distance meter's SDK, not served): the listener for data
// a device sends without a command.
package ch.leica.sdk.Listeners;

import ch.leica.sdk.commands.ReceivedData;

public interface ReceivedDataListener
{
    void onAsyncDataReceived(ReceivedData receivedData);
}

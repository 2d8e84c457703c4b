// Stand-in for the Leica DISTO SDK (a laser distance meter's SDK, not served): a command that could
// not be sent.
package ch.leica.sdk.ErrorHandling;

public class DeviceException extends Exception
{
    public DeviceException(String message)
    {
        super(message);
    }
}

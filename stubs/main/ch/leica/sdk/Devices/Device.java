// Stand-in for the Leica DISTO SDK (a laser distance meter's SDK, not served): a device found by a
// search. The stand-in has no link to any hardware: a device is never connected and sends no
// command. (A test standing for a connected meter overrides these methods.)
package ch.leica.sdk.Devices;

import ch.leica.sdk.ErrorHandling.DeviceException;
import ch.leica.sdk.Types;
import ch.leica.sdk.commands.response.Response;

public class Device
{
    public enum ConnectionState
    {
        disconnected,
        connected
    }

    private final Types.ConnectionType m_ConnectionType;
    private final Types.DeviceType m_DeviceType;

    public Device(Types.ConnectionType connectionType, Types.DeviceType deviceType)
    {
        m_ConnectionType = connectionType;
        m_DeviceType = deviceType;
    }

    public ConnectionState getConnectionState()
    {
        return ConnectionState.disconnected;
    }

    public Types.ConnectionType getConnectionType()
    {
        return m_ConnectionType;
    }

    public Types.DeviceType getDeviceType()
    {
        return m_DeviceType;
    }

    public Response sendCommand(Types.Commands command) throws DeviceException
    {
        throw new DeviceException("Device not connected, " + command + " not sent");
    }
}

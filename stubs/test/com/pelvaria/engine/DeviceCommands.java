package com.pelvaria.engine;

/**
 * Part of the stand-in for the native CAD core: the commands through which the core reaches
 * the devices (voice notes, pictures, GPS, distance meters, bar codes), as the core would.
 */
final class DeviceCommands
{
    private DeviceCommands()
    {
    }

    static void Register()
    {
    }
}

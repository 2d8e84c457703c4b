package com.pelvaria.engine;

/**
 * Part of the stand-in for the native CAD core: the commands through which the core reaches
 * the cloud references, as the core would.
 */
final class CloudCommands
{
    private CloudCommands()
    {
    }

    static void Register()
    {
    }
}

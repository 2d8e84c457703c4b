package com.pelvaria.engine;

/**
 * Part of the stand-in for the native CAD core: the commands through which the core reaches
 * the network services (CFxNetworkAccessManager, CFxWebSocket, CFxHttpsRequest), as the core would.
 */
final class NetworkCommands
{
    private NetworkCommands()
    {
    }

    static void Register()
    {
    }
}

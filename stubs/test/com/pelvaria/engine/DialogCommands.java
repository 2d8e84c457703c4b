package com.pelvaria.engine;

/**
 * Part of the stand-in for the native CAD core: the commands through which the core reaches
 * the dialogs and widgets that the core builds, as the core would.
 */
final class DialogCommands
{
    private DialogCommands()
    {
    }

    static void Register()
    {
    }
}

package com.pelvaria.engine;

/**
 * Part of the stand-in for the native CAD core: the commands through which the core reaches
 * the document view (command bar input, gestures, ...), as the core would.
 */
final class DocumentCommands
{
    private DocumentCommands()
    {
    }

    static void Register()
    {
    }
}

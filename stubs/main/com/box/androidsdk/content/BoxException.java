// Stand-in for the Box Android SDK (not served): a request that failed.
package com.box.androidsdk.content;

public class BoxException extends Exception
{
    public BoxException(String message)
    {
        super(message);
    }

    public BoxException(String message, Throwable cause)
    {
        super(message, cause);
    }
}

// Stand-in for the Leica DISTO SDK (a laser distance meter's SDK, not served): the answer to a
// command. A response holds its data (or its error) from the moment it is made, so waiting for
// the data returns at once.
package ch.leica.sdk.commands.response;

import ch.leica.sdk.ErrorHandling.ErrorObject;

public class Response
{
    private final ErrorObject m_Error;

    public Response(ErrorObject error)
    {
        m_Error = error;
    }

    public void waitForData()
    {
    }

    /** The error of this response, null if there is none. */
    public ErrorObject getError()
    {
        return m_Error;
    }
}

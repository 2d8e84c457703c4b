// Stand-in for the Leica DISTO SDK (a laser distance meter's SDK, not served): the error a response
// carries.
package ch.leica.sdk.ErrorHandling;

public class ErrorObject
{
    private final String m_ErrorMessage;

    public ErrorObject(String errorMessage)
    {
        m_ErrorMessage = errorMessage;
    }

    public String getErrorMessage()
    {
        return m_ErrorMessage;
    }
}

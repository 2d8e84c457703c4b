// Stand-in for the Leica DISTO SDK sample app's parts (a laser distance meter's SDK, not served): the process-wide
// clipboard that hands the chosen device from the search dialog to its users.
package ch.leica.distosdkapp.clipboard;

public enum Clipboard
{
    INSTANCE;

    private final InformationActivityData m_InformationActivityData = new InformationActivityData();

    public InformationActivityData getInformationActivityData()
    {
        return m_InformationActivityData;
    }
}

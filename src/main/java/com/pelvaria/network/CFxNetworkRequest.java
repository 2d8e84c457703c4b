package com.pelvaria.network;

import java.util.Map;
import java.util.TreeMap;

/**
 * Java peer of a network request made by the native core, which holds the URL, the headers and
 * the reply object; SetThis gives the core object's address. CFxNetworkAccessManager and
 * CFxWebSocket read the request through the getters below.
 */
public class CFxNetworkRequest
{
    private long m_iAddress;
    private Map<String, String> m_Header = null;

    public CFxNetworkRequest()
    {
    }

    public void SetThis(long iAddress)
    {
        m_iAddress = iAddress;
    }

    public String GetURL()
    {
        return GetURL(m_iAddress);
    }

    /**
     * The headers, read from the core on the first call. The same map is returned afterwards, so
     * entries a caller adds (CFxWebSocket.Open) stay with the request.
     */
    public synchronized Map<String, String> GetHeader()
    {
        if (m_Header == null)
        {
            m_Header = new TreeMap<String, String>();
            String[] names = GetHeaderNames(m_iAddress);
            String[] values = GetHeaderValues(m_iAddress);
            // The two arrays are parallel; a missing array means no headers.
            if (names != null && values != null)
            {
                for (int i = 0; i < names.length && i < values.length; i++)
                    m_Header.put(names[i], values[i]);
            }
        }
        return m_Header;
    }

    /**
     * The reply object that receives the result of this request.
     */
    public CFxNetworkReply GetHandler()
    {
        return GetHandler(m_iAddress);
    }

    private native String GetURL(long iAddress);

    private native String[] GetHeaderNames(long iAddress);

    private native String[] GetHeaderValues(long iAddress);

    private native CFxNetworkReply GetHandler(long iAddress);
}

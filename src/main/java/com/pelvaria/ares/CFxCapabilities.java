package com.pelvaria.ares;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The capabilities the licence server has granted in this run (CapabilitiesCallback adds and
 * removes them). Every name ever added or removed stays registered, so that Reset can ask the
 * server about each of them again. Held in memory only: the one capability needed offline is
 * kept by its callers in the ".LICENSE" preferences ("kudo_cap"). Safe to use from any thread.
 */
public class CFxCapabilities
{
    private static CFxCapabilities s_Instance = null;

    /** Registered names in the order they first came, each with whether it is held now. */
    private final Map<String, Boolean> m_Capabilities = new LinkedHashMap<String, Boolean>();

    private CFxCapabilities()
    {
    }

    public static synchronized CFxCapabilities getInstance()
    {
        if (s_Instance == null)
            s_Instance = new CFxCapabilities();
        return s_Instance;
    }

    public synchronized boolean HasCapability(String sName)
    {
        Boolean held = m_Capabilities.get(sName);
        return held != null && held;
    }

    public synchronized void AddCapability(String sName)
    {
        m_Capabilities.put(sName, true);
    }

    /**
     * The capability is no longer held; its name stays registered.
     */
    public synchronized void RemoveCapability(String sName)
    {
        m_Capabilities.put(sName, false);
    }

    /**
     * A copy of the registered names, held or not, so it can be walked while others change them.
     */
    public synchronized Iterable<String> GetRegisteredCapabilities()
    {
        return new ArrayList<String>(m_Capabilities.keySet());
    }
}

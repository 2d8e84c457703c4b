package com.pelvaria.ares;

import android.content.Context;
import android.content.SharedPreferences;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Key/value attributes kept per local file (cloud id, owner, "offlineModified",
 * "availableInCloud" ...). They are stored in the "<package>.XATTR" preferences under
 * "<absolute path>|<key>", so they persist across runs; delete(path) drops all of a file's
 * attributes. Safe to use from any thread.
 */
public class CFxFileAttributes
{
    private static final char SEPARATOR = '|';

    private static CFxFileAttributes s_Instance = null;

    private final SharedPreferences m_Prefs;

    private CFxFileAttributes(CFxApplication app)
    {
        m_Prefs = app.getSharedPreferences(app.GetPackageName() + ".XATTR", Context.MODE_PRIVATE);
    }

    public static synchronized CFxFileAttributes getInstance()
    {
        if (s_Instance == null)
            s_Instance = new CFxFileAttributes(CFxApplication.GetApplication());
        return s_Instance;
    }

    /**
     * The same file gives the same prefix however its path is spelled (double or trailing
     * separators).
     */
    private static String Prefix(String sPath)
    {
        return new File(sPath).getAbsolutePath() + SEPARATOR;
    }

    /**
     * The value, or null when the file has no such attribute.
     */
    public String getxattr(String sPath, String sKey)
    {
        return m_Prefs.getString(Prefix(sPath) + sKey, null);
    }

    public void setxattr(String sPath, String sKey, String sValue)
    {
        m_Prefs.edit().putString(Prefix(sPath) + sKey, sValue).apply();
    }

    public void removexattr(String sPath, String sKey)
    {
        m_Prefs.edit().remove(Prefix(sPath) + sKey).apply();
    }

    /**
     * Drops every attribute of the file.
     */
    public void delete(String sPath)
    {
        String prefix = Prefix(sPath);
        List<String> keys = new ArrayList<String>();
        for (String key : m_Prefs.getAll().keySet())
        {
            // A key holds no separator, so a longer path that starts the same is left alone.
            if (key.startsWith(prefix) && key.indexOf(SEPARATOR, prefix.length()) < 0)
                keys.add(key);
        }
        SharedPreferences.Editor editor = m_Prefs.edit();
        for (String key : keys)
            editor.remove(key);
        editor.apply();
    }
}

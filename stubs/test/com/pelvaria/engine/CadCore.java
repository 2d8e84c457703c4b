package com.pelvaria.engine;

import android.util.Log;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxFileBrowser;
import com.pelvaria.ares.CFxJNIEntryPoint;
import com.pelvaria.ares.CFxLayerManagerJni;
import com.pelvaria.ares.CFxMessageQueue;
import com.pelvaria.ares.CFxReactor;
import com.pelvaria.network.CFxNetworkReply;
import com.pelvaria.network.CFxNetworkRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the native CAD core: a plain engine that lets the app's code run. It is not a CAD
 * system and holds no geometry; it keeps only the state a drawing session needs, in one place:
 * <ul>
 * <li>start-up: the preferences behind the SWIG handles (saved to and read from
 *     Profiles/profile.properties, the Profiles path given to OnApplicationStarted, by ProfileSave
 *     and the start), the loaded plugins and the commands of LISP applications (each "(defun c:NAME"
 *     joins the command list);</li>
 * <li>the open drawing: its file, its layers ("0", "Construction", "Dimensions"; on/off, frozen,
 *     current), its sheets ("Model" and "Layout1"; active), the DBMOD counter, and system variables
 *     set with _SETVARIABLE;</li>
 * <li>a journal of the calls that reach the core (input, widget and network callbacks) and of the
 *     callbacks it makes, for tests: GetCalls(), GetCalls(name), GetLastCall(name).</li>
 * </ul>
 * OnCommand takes the command text the app builds ("\n" ends each input, "^C" cancels, "'" and
 * "." and "_" prefixes are accepted) and calls back CFxReactor on the calling thread, which is the
 * message-loop thread. Commands are a name -> handler map (AddCommand), so a later command that
 * reaches a Java job is one more entry. Reset() puts everything back to the state of a fresh start;
 * CadShadowProvider calls it after each test.
 */
public final class CadCore
{
    private static final String LOG_TAG = "CadCore";

    private CadCore()
    {
    }

    // ---------------------------------------------------------------------------------------------
    // journal

    private static final int MAX_CALLS = 2000;
    private static final List<String> s_Calls = new ArrayList<String>();

    /**
     * Adds "name arg arg ..." to the journal. Arrays are written with Arrays.toString, byte arrays
     * as UTF-8 text, newlines in strings as "\n".
     */
    public static void Record(String name, Object... args)
    {
        StringBuilder sb = new StringBuilder(name);
        for (Object a : args)
            sb.append(' ').append(Format(a));
        synchronized (s_Calls)
        {
            if (s_Calls.size() >= MAX_CALLS)
                s_Calls.remove(0);
            s_Calls.add(sb.toString());
        }
    }

    private static String Format(Object a)
    {
        if (a == null)
            return "null";
        if (a instanceof String)
            return ((String) a).replace("\n", "\\n");
        if (a instanceof byte[])
            return new String((byte[]) a, StandardCharsets.UTF_8).replace("\n", "\\n");
        if (a instanceof double[])
            return Arrays.toString((double[]) a);
        if (a instanceof int[])
            return Arrays.toString((int[]) a);
        if (a instanceof Object[])
            return Arrays.toString((Object[]) a).replace("\n", "\\n");
        if (a instanceof Long)
            return "0x" + Long.toHexString((Long) a);
        if (a instanceof android.view.View)
            return a.getClass().getSimpleName();
        return String.valueOf(a);
    }

    /** Every journal entry, oldest first. */
    public static List<String> GetCalls()
    {
        synchronized (s_Calls)
        {
            return new ArrayList<String>(s_Calls);
        }
    }

    /** The entries of one call, e.g. GetCalls("CFxCheckBox.onToggled"). */
    public static List<String> GetCalls(String name)
    {
        List<String> out = new ArrayList<String>();
        for (String c : GetCalls())
            if (c.equals(name) || c.startsWith(name + " "))
                out.add(c);
        return out;
    }

    /** The newest entry of one call, or null. */
    public static String GetLastCall(String name)
    {
        List<String> calls = GetCalls(name);
        return calls.isEmpty() ? null : calls.get(calls.size() - 1);
    }

    public static void ClearCalls()
    {
        synchronized (s_Calls)
        {
            s_Calls.clear();
        }
    }

    // ---------------------------------------------------------------------------------------------
    // start-up and preferences

    public static final long PREFERENCES_HANDLE = 0x7000L;
    public static final long PREFERENCES_TOUCH_HANDLE = 0x7001L;
    public static final long PREFERENCES_USER_HANDLE = 0x7002L;
    public static final long PREFERENCES_DISPLAY_HANDLE = 0x7003L;

    private static final String PROFILE_FILE = "profile.properties";

    private static String s_sProfilesPath;
    private static final Properties s_Preferences = new Properties();
    private static final Set<String> s_LoadedPlugins = new LinkedHashSet<String>();
    private static final Set<String> s_LispCommands = new LinkedHashSet<String>();
    private static final Map<Integer, String> s_InitialDirs = new HashMap<Integer, String>();
    private static final Map<String, String> s_Variables = new HashMap<String, String>();
    private static volatile boolean s_bTouchMode;

    private static void SetDefaultPreferences()
    {
        s_Preferences.clear();
        s_Preferences.setProperty("Touch.ShowQuicktourOnStartup", "true");
        s_Preferences.setProperty("Touch.CollectData", "true");
        s_Preferences.setProperty("Touch.ImageResolution", "-1");
        s_Preferences.setProperty("Touch.SelectImageFileSizeManually", "false");
        s_Preferences.setProperty("User.LeftHandedMode", "false");
        s_Preferences.setProperty("Display.LoupeSize", "60");
        s_Preferences.setProperty("Drafting.Aperture", "20");
        s_Preferences.setProperty("Drafting.PickBox", "20");
        s_Preferences.setProperty("Drafting.GripSize", "20");
        s_Preferences.setProperty("Drafting.DynSnapSize", "15");
    }

    /**
     * The app passes its library folder, Support, files, external cache, Profiles and font paths.
     * A profile saved by an earlier ProfileSave is read back.
     */
    static synchronized boolean OnApplicationStarted(String... paths)
    {
        s_sProfilesPath = paths.length > 4 ? paths[4] : null;
        File profile = ProfileFile();
        if (profile != null && profile.isFile())
        {
            try (InputStream in = new FileInputStream(profile))
            {
                s_Preferences.load(in);
            }
            catch (IOException e)
            {
                Log.w(LOG_TAG, "cannot read " + profile, e);
            }
        }
        return true;
    }

    private static File ProfileFile()
    {
        return s_sProfilesPath == null || s_sProfilesPath.isEmpty() ? null : new File(s_sProfilesPath, PROFILE_FILE);
    }

    static synchronized void ProfileSave()
    {
        File profile = ProfileFile();
        if (profile == null)
            return;
        profile.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(profile))
        {
            s_Preferences.store(out, "preferences of the CAD core stand-in");
        }
        catch (IOException e)
        {
            Log.w(LOG_TAG, "cannot write " + profile, e);
        }
    }

    /** A preference by key, e.g. "Touch.ShowQuicktourOnStartup", "Display.LoupeSize". */
    public static synchronized String GetPreference(String key)
    {
        return s_Preferences.getProperty(key, "");
    }

    public static synchronized void SetPreference(String key, Object value)
    {
        s_Preferences.setProperty(key, String.valueOf(value));
    }

    static boolean GetPreferenceBool(String key)
    {
        return Boolean.parseBoolean(GetPreference(key));
    }

    static int GetPreferenceInt(String key)
    {
        try
        {
            return Integer.parseInt(GetPreference(key));
        }
        catch (NumberFormatException e)
        {
            return 0;
        }
    }

    static void ApplyDraftingParameters(int aperture, int pickBox, int gripSize, int dynSnapSize, int loupeSize)
    {
        SetPreference("Drafting.Aperture", aperture);
        SetPreference("Drafting.PickBox", pickBox);
        SetPreference("Drafting.GripSize", gripSize);
        SetPreference("Drafting.DynSnapSize", dynSnapSize);
        SetPreference("Display.LoupeSize", loupeSize);
    }

    static synchronized void LoadPlugin(String name)
    {
        s_LoadedPlugins.add(name);
    }

    public static synchronized Set<String> GetLoadedPlugins()
    {
        return new LinkedHashSet<String>(s_LoadedPlugins);
    }

    private static final Pattern DEFUN = Pattern.compile("\\(\\s*defun\\s+c:([^\\s()]+)", Pattern.CASE_INSENSITIVE);

    /** Loads a LISP file: each "(defun c:NAME" defines the command NAME. */
    static void LoadApplication(String path)
    {
        String text = "";
        try
        {
            text = new String(ReadAll(new File(path)), StandardCharsets.UTF_8);
        }
        catch (IOException e)
        {
            Log.w(LOG_TAG, "cannot read " + path, e);
        }
        synchronized (CadCore.class)
        {
            Matcher m = DEFUN.matcher(text);
            while (m.find())
                s_LispCommands.add(m.group(1).toUpperCase(Locale.ROOT));
        }
    }

    static synchronized String[] GetCommandList()
    {
        List<String> list = new ArrayList<String>();
        for (CFxCommandDef def : s_Commands.values())
            if (def.m_bListed)
                list.add(def.m_sName + " _" + def.m_sName);
        for (String name : s_LispCommands)
            list.add(name + " _" + name);
        return list.toArray(new String[list.size()]);
    }

    static synchronized void SetInitialDirPath(int type, String path)
    {
        s_InitialDirs.put(type, path);
    }

    static synchronized String GetInitialDirPath(int type)
    {
        String s = s_InitialDirs.get(type);
        return s == null ? "" : s;
    }

    static void SetTouchMode(boolean b)
    {
        s_bTouchMode = b;
    }

    static boolean GetTouchMode()
    {
        return s_bTouchMode;
    }

    // ---------------------------------------------------------------------------------------------
    // the open drawing

    /** One layer of the open drawing. Flags as CFxLayerManagerJni.Invalidate reads them. */
    public static final class CFxLayer
    {
        public final String m_sName;
        public boolean m_bOn = true;
        public boolean m_bFrozen = false;

        CFxLayer(String name)
        {
            m_sName = name;
        }

        int Flags()
        {
            return (m_bOn ? 1 : 0) | (m_bFrozen ? 2 : 0);
        }
    }

    private static final class CFxDrawing
    {
        String m_sPath;             // where it is saved (for a new drawing: where it will be saved)
        String m_sSource;           // the file its content comes from: itself, a template, or null
        String m_sCloud;            // the cloud of _OPENCLOUD/_NEWCLOUD, or null
        final List<CFxLayer> m_Layers = new ArrayList<CFxLayer>();
        String m_sCurrentLayer = "0";
        final List<String> m_Sheets = new ArrayList<String>(Arrays.asList("Model", "Layout1"));
        String m_sActiveSheet = "Model";
        int m_iDbMod = 0;

        CFxDrawing(String path, String source)
        {
            m_sPath = path;
            m_sSource = source;
            m_Layers.add(new CFxLayer("0"));
            m_Layers.add(new CFxLayer("Construction"));
            m_Layers.add(new CFxLayer("Dimensions"));
        }

        int IndexOfLayer(String name)
        {
            for (int i = 0; i < m_Layers.size(); i++)
                if (m_Layers.get(i).m_sName.equalsIgnoreCase(name))
                    return i;
            return -1;
        }
    }

    private static CFxDrawing s_Drawing;
    private static final List<CFxLayerManagerJni> s_LayerManagers = new ArrayList<CFxLayerManagerJni>();
    private static long s_iNextAddress = 0x10000L;

    public static synchronized boolean IsDrawingOpen()
    {
        return s_Drawing != null;
    }

    /** The open drawing's file, or null. */
    public static synchronized String GetDrawingPath()
    {
        return s_Drawing == null ? null : s_Drawing.m_sPath;
    }

    /** The cloud the open drawing came from or goes to (_OPENCLOUD/_NEWCLOUD), e.g. "ARES Kudo"; null for a local one. */
    public static synchronized String GetDrawingCloud()
    {
        return s_Drawing == null ? null : s_Drawing.m_sCloud;
    }

    public static synchronized int GetDbMod()
    {
        return s_Drawing == null ? 0 : s_Drawing.m_iDbMod;
    }

    static synchronized void SetDbMod(int value)
    {
        if (s_Drawing != null)
            s_Drawing.m_iDbMod = value;
    }

    static synchronized long NewAddress()
    {
        return s_iNextAddress++;
    }

    // layers, by index (the order of CFxLayerManagerJni's GetName(i)) or by name

    public static synchronized int GetLayerCount()
    {
        return s_Drawing == null ? 0 : s_Drawing.m_Layers.size();
    }

    public static synchronized String GetLayerName(int i)
    {
        CFxLayer l = Layer(i);
        return l == null ? "" : l.m_sName;
    }

    /** True when the layer is on. */
    public static synchronized boolean GetLayerState(int i)
    {
        CFxLayer l = Layer(i);
        return l != null && l.m_bOn;
    }

    public static synchronized boolean GetLayerFrozen(int i)
    {
        CFxLayer l = Layer(i);
        return l != null && l.m_bFrozen;
    }

    public static synchronized int GetLayerIndex(String name)
    {
        return s_Drawing == null || name == null ? -1 : s_Drawing.IndexOfLayer(name);
    }

    public static synchronized String GetCurrentLayer()
    {
        return s_Drawing == null ? "" : s_Drawing.m_sCurrentLayer;
    }

    private static CFxLayer Layer(int i)
    {
        if (s_Drawing == null || i < 0 || i >= s_Drawing.m_Layers.size())
            return null;
        return s_Drawing.m_Layers.get(i);
    }

    // sheets

    public static synchronized int GetSheetCount()
    {
        return s_Drawing == null ? 0 : s_Drawing.m_Sheets.size();
    }

    public static synchronized String GetSheetName(int i)
    {
        if (s_Drawing == null || i < 0 || i >= s_Drawing.m_Sheets.size())
            return "";
        return s_Drawing.m_Sheets.get(i);
    }

    /** The tab order of a sheet: Model is 0, the layouts follow. -1 for an unknown name. */
    public static synchronized int GetSheetTabOrder(String name)
    {
        if (s_Drawing == null)
            return -1;
        for (int i = 0; i < s_Drawing.m_Sheets.size(); i++)
            if (s_Drawing.m_Sheets.get(i).equalsIgnoreCase(name))
                return i;
        return -1;
    }

    public static synchronized String GetActiveSheet()
    {
        return s_Drawing == null ? "" : s_Drawing.m_sActiveSheet;
    }

    // layer managers: the Java peers the core knows through Init

    static synchronized void AddLayerManager(CFxLayerManagerJni manager)
    {
        s_LayerManagers.remove(manager);
        s_LayerManagers.add(manager);
    }

    private static synchronized CFxLayerManagerJni CurrentLayerManager()
    {
        return s_LayerManagers.isEmpty() ? null : s_LayerManagers.get(s_LayerManagers.size() - 1);
    }

    // system variables (getvar in DIESEL, _SETVARIABLE)

    public static synchronized String GetVariable(String name)
    {
        String n = name.toUpperCase(Locale.ROOT);
        switch (n)
        {
            case "CLAYER":
                return GetCurrentLayer();
            case "CTAB":
                return GetActiveSheet();
            case "TILEMODE":
                return s_Drawing == null || GetSheetTabOrder(s_Drawing.m_sActiveSheet) == 0 ? "1" : "0";
            case "DBMOD":
                return Integer.toString(GetDbMod());
            case "DWGNAME":
                return s_Drawing == null ? "" : new File(s_Drawing.m_sPath).getName();
            case "DWGPREFIX":
            {
                String parent = s_Drawing == null ? null : new File(s_Drawing.m_sPath).getParent();
                return parent == null ? "" : parent + File.separator;
            }
            case "CMDACTIVE":
                return s_bInsideCommand ? "1" : "0";
            default:
            {
                String v = s_Variables.get(n);
                return v == null ? "" : v;
            }
        }
    }

    public static synchronized void SetVariable(String name, String value)
    {
        s_Variables.put(name.toUpperCase(Locale.ROOT), value);
    }

    // ---------------------------------------------------------------------------------------------
    // commands

    /** The command as the core parses it. */
    public static final class CFxCommand
    {
        /** Global name without prefixes, upper case: "OPEN", "-LAYER", "SHEET_CONTROL". */
        public final String m_sName;
        /** The inputs that follow the name (the rest of the first line, then each line), unquoted. */
        public final List<String> m_Args;
        /** Runs after OnCommandEnded (e.g. destroying the document). */
        public Runnable m_AfterEnd;

        CFxCommand(String name, List<String> args)
        {
            m_sName = name;
            m_Args = args;
        }

        public String Arg(int i)
        {
            return i < m_Args.size() ? m_Args.get(i) : "";
        }
    }

    public interface CFxCommandHandler
    {
        void Run(CFxCommand cmd);
    }

    private static final class CFxCommandDef
    {
        final String m_sName;
        final boolean m_bListed;
        final CFxCommandHandler m_Handler;

        CFxCommandDef(String name, boolean bListed, CFxCommandHandler handler)
        {
            m_sName = name;
            m_bListed = bListed;
            m_Handler = handler;
        }
    }

    private static final Map<String, CFxCommandDef> s_Commands = new LinkedHashMap<String, CFxCommandDef>();
    private static volatile boolean s_bInsideCommand;

    /**
     * Adds (or replaces) a command. bListed puts "NAME _NAME" into GetCommandList; handler may be
     * null for a command that only starts and ends.
     */
    public static synchronized void AddCommand(String name, boolean bListed, CFxCommandHandler handler)
    {
        s_Commands.put(name.toUpperCase(Locale.ROOT), new CFxCommandDef(name.toUpperCase(Locale.ROOT), bListed, handler));
    }

    private static synchronized CFxCommandDef FindCommand(String name)
    {
        CFxCommandDef def = s_Commands.get(name);
        if (def == null && s_LispCommands.contains(name))
            def = new CFxCommandDef(name, true, null);
        return def;
    }

    public static boolean IsInsideCommand()
    {
        return s_bInsideCommand;
    }

    static
    {
        // documents
        AddCommand("OPEN", false, CadCore::OpenCommand);
        AddCommand("OPENCLOUD", false, CadCore::OpenCloudCommand);
        AddCommand("SMARTNEW", false, CadCore::NewCommand);
        AddCommand("NEWCLOUD", false, CadCore::NewCommand);
        AddCommand("CLOSE", true, CadCore::CloseCommand);
        AddCommand("RETURNHOME", false, CadCore::CloseCommand);
        AddCommand("SAVE", true, CadCore::SaveCommand);
        AddCommand("QSAVE", true, CadCore::SaveCommand);
        AddCommand("SAVEAS", true, CadCore::SaveAsCommand);
        // layers, sheets, variables
        AddCommand("-LAYER", false, CadCore::LayerCommand);
        AddCommand("SETVARIABLE", false, CadCore::SetVariableCommand);
        AddCommand("SHEET_CONTROL", false, CadCore::SheetCommand);
        // plugins
        AddCommand("LOADPLUGIN", false, CadCore::LoadPluginCommand);
        AddCommand("UNLOADPLUGIN", false, CadCore::LoadPluginCommand);
        AddCommand("UNINSTALLPLUGIN", false, CadCore::LoadPluginCommand);
        // commands that only start and end here
        for (String name : new String[] { "ARC", "COPY", "DELETE", "ELLIPSE", "ERASE", "MOVE", "PAN", "POLYLINE",
                "PROPERTIES", "HIDEPROPERTIES", "RECTANGLE", "REDO", "REGEN", "ROTATE", "SPLINE", "ZOOM" })
            AddCommand(name, true, null);
        for (String name : new String[] { "HELP", "PDFEXPORT" })
            AddCommand(name, false, null);
        // commands that reach the Java jobs offered to the core, one class an area
        DocumentCommands.Register();
        DialogCommands.Register();
        DeviceCommands.Register();
        CloudCommands.Register();
        NetworkCommands.Register();
    }

    /**
     * Runs one command text. The first line holds the name and, after a space, its first input;
     * each further line is one more input (an empty line is a plain Enter). Returns false for an
     * unknown or refused command.
     */
    static boolean OnCommand(String text)
    {
        Record("OnCommand", text);
        if (text != null && text.startsWith("^C"))
            DocumentCommands.OnCancel();
        CFxCommand cmd = Parse(text);
        if (cmd == null)
        {
            DeviceCommands.OnCancel();   // a waiting device job (the in-place voice note) stops
            return true;
        }

        String name = cmd.m_sName;
        CFxCommandDef def = FindCommand(name);
        if (def == null)
        {
            Record("CFxReactor.OnUnknownCommand", name);
            CFxReactor.OnUnknownCommand(name);
            return false;
        }

        boolean bStarted = false;
        boolean bEnded = false;
        s_bInsideCommand = true;
        try
        {
            Record("CFxReactor.OnCommandStarted", "_" + name);
            if (!CFxReactor.OnCommandStarted("_" + name, def.m_sName, false))
            {
                Record("refused", "_" + name);
                return false;
            }
            bStarted = true;
            if (def.m_Handler != null)
                def.m_Handler.Run(cmd);
            s_bInsideCommand = false;
            bEnded = true;
            Record("CFxReactor.OnCommandEnded", "_" + name);
            CFxReactor.OnCommandEnded("_" + name);
            if (cmd.m_AfterEnd != null)
                cmd.m_AfterEnd.run();
            return true;
        }
        catch (RuntimeException e)
        {
            // As a JNI caller does with a pending Java exception: it is described and cleared, and
            // a started command is still ended, so the app does not stay inside it.
            Log.e(LOG_TAG, "exception in a callback of " + name, e);
            e.printStackTrace();
            Record("exception", "_" + name, e.toString());
            s_bInsideCommand = false;
            if (bStarted && !bEnded)
            {
                try
                {
                    CFxReactor.OnCommandEnded("_" + name);
                }
                catch (RuntimeException e2)
                {
                    Log.e(LOG_TAG, "exception in OnCommandEnded of " + name, e2);
                }
            }
            return false;
        }
        finally
        {
            s_bInsideCommand = false;
        }
    }

    /**
     * A command text as the core parses it (leading "^C"s are skipped); null when its first line is
     * empty (a plain Enter or cancel).
     */
    static CFxCommand Parse(String text)
    {
        String s = text == null ? "" : text;
        while (s.startsWith("^C"))
            s = s.substring(2);

        String[] lines = s.split("\n", -1);
        String first = lines[0].trim();
        if (first.isEmpty())
            return null;

        List<String> args = new ArrayList<String>();
        int space = first.indexOf(' ');
        String token = space < 0 ? first : first.substring(0, space);
        if (space >= 0)
            args.add(Unquote(first.substring(space + 1).trim()));
        for (int i = 1; i < lines.length; i++)
            args.add(Unquote(lines[i]));
        while (!args.isEmpty() && args.get(args.size() - 1).isEmpty())
            args.remove(args.size() - 1);
        return new CFxCommand(GlobalName(token), args);
    }

    /** "'._ZOOM" -> "ZOOM", "_-LAYER" -> "-LAYER". */
    static String GlobalName(String token)
    {
        String t = StripPrefix(token);
        if (t.startsWith("-"))
            t = "-" + StripPrefix(t.substring(1));
        return t.toUpperCase(Locale.ROOT);
    }

    private static String StripPrefix(String s)
    {
        int i = 0;
        while (i < s.length() && (s.charAt(i) == '\'' || s.charAt(i) == '.' || s.charAt(i) == '_'))
            i++;
        return s.substring(i);
    }

    private static String Unquote(String s)
    {
        if (s.length() >= 2 && s.startsWith("\"") && s.endsWith("\""))
            return s.substring(1, s.length() - 1);
        return s;
    }

    // ---- command handlers ----

    /** "_OPEN path\n" */
    private static void OpenCommand(CFxCommand cmd)
    {
        OpenDrawing(cmd, cmd.Arg(0), null);
    }

    /** "_OPENCLOUD \"cloud\"\nid\n[path\n]file\n": the last input is the local copy to open. */
    private static void OpenCloudCommand(CFxCommand cmd)
    {
        String file = cmd.m_Args.size() > 1 ? cmd.Arg(cmd.m_Args.size() - 1) : "";
        OpenDrawing(cmd, file, cmd.Arg(0));
    }

    private static void OpenDrawing(CFxCommand cmd, String path, String cloud)
    {
        File f = new File(path);
        if (path.isEmpty() || !f.isFile())
        {
            MessageBox("Cannot find the file \"" + path + "\".", 48);
            // no document was made: the document window closes again
            cmd.m_AfterEnd = DestroyDocument();
            return;
        }
        Record("CFxReactor.OnDrawingOpen", path);
        CFxReactor.OnDrawingOpen(path);
        CFxDrawing d = new CFxDrawing(path, path);
        d.m_sCloud = cloud;
        synchronized (CadCore.class)
        {
            s_Drawing = d;
        }
        DocumentCreatedAndActivated(f.getName());
        int version = DwgVersion(f);
        Record("CFxReactor.OnDrawingOpened", version);
        CFxReactor.OnDrawingOpened(version);
    }

    /**
     * "_SMARTNEW\n" and "_NEWCLOUD \"cloud\"\n": a new drawing from the template the file browser
     * offers (CFxJNIEntryPoint.getTemplatePath), named DrawingN.dwg in the initial folder.
     */
    private static void NewCommand(CFxCommand cmd)
    {
        String template = "";
        int[] withoutTemplate = new int[1];
        CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
        if (browser != null)
        {
            Record("CFxJNIEntryPoint.getTemplatePath");
            template = CFxJNIEntryPoint.getTemplatePath(withoutTemplate);
        }
        String dir = GetInitialDirPath(0);
        if (dir.isEmpty())
            dir = CFxApplication.GetApplication().GetDrawingPath();
        File f;
        int n = 1;
        do
        {
            f = new File(dir, "Drawing" + n++ + ".dwg");
        }
        while (f.exists());
        CFxDrawing d = new CFxDrawing(f.getAbsolutePath(), template != null && new File(template).isFile() ? template : null);
        if (cmd.m_sName.equals("NEWCLOUD"))
            d.m_sCloud = cmd.Arg(0);
        synchronized (CadCore.class)
        {
            s_Drawing = d;
            s_Variables.put("MEASUREMENT", withoutTemplate[0] == 1 ? "0" : "1");
        }
        DocumentCreatedAndActivated(f.getName());
    }

    private static void DocumentCreatedAndActivated(String name)
    {
        Record("CFxReactor.OnDocumentCreated");
        CFxReactor.OnDocumentCreated();
        Record("CFxReactor.OnDocumentActivated", name);
        CFxReactor.OnDocumentActivated(name);
    }

    /** "^C^C_CLOSE\n", "^C^C_RETURNHOME": the document is destroyed after the command ends. */
    private static void CloseCommand(CFxCommand cmd)
    {
        synchronized (CadCore.class)
        {
            if (s_Drawing == null)
                return;
            s_Drawing = null;
            s_LayerManagers.clear();
        }
        cmd.m_AfterEnd = DestroyDocument();
    }

    private static Runnable DestroyDocument()
    {
        return new Runnable()
        {
            @Override
            public void run()
            {
                Record("CFxReactor.OnDocumentDestroyed");
                CFxReactor.OnDocumentDestroyed();
            }
        };
    }

    /** "_SAVE\n", "_QSAVE\n": the drawing is written to its file. */
    private static void SaveCommand(CFxCommand cmd)
    {
        String path = GetDrawingPath();
        if (path != null)
            SaveDrawing(path);
    }

    /** "_SAVEAS\n": the new name is asked with CFxJNIEntryPoint.getFileName; "" cancels. */
    private static void SaveAsCommand(CFxCommand cmd)
    {
        String path = GetDrawingPath();
        if (path == null)
            return;
        String target = cmd.Arg(0);
        if (target.isEmpty())
        {
            Record("CFxJNIEntryPoint.getFileName", path);
            target = CFxJNIEntryPoint.getFileName(path, "Save drawing as", "dwg");
        }
        if (target != null && !target.isEmpty())
            SaveDrawing(target);
    }

    /**
     * The content comes from the drawing's source (the opened file or the template); no geometry is
     * made here, so saving over the source only touches it, and a new drawing without a template is
     * an empty file.
     */
    private static void SaveDrawing(String target)
    {
        String source;
        synchronized (CadCore.class)
        {
            source = s_Drawing.m_sSource;
        }
        File t = new File(target);
        try
        {
            if (source != null && !new File(source).getAbsolutePath().equals(t.getAbsolutePath()) && new File(source).isFile())
                Copy(new File(source), t);
            else if (!t.exists())
                new FileOutputStream(t).close();
            else
                t.setLastModified(System.currentTimeMillis());
        }
        catch (IOException e)
        {
            MessageBox("Cannot save the drawing to \"" + target + "\".", 48);
            return;
        }
        synchronized (CadCore.class)
        {
            s_Drawing.m_sPath = t.getAbsolutePath();
            s_Drawing.m_sSource = t.getAbsolutePath();
            s_Drawing.m_iDbMod = 0;
        }
        Record("CFxReactor.OnDrawingSaved", t.getAbsolutePath());
        CFxReactor.OnDrawingSaved(t.getAbsolutePath());
    }

    /**
     * "_-LAYER\n_OFF\n\"name\"\n\n": options _ON, _OFF, _FREEZE, _THAW (each calls back
     * CFxLayerManagerJni.Invalidate with the layer's new flags), _SET, _NEW, _MAKE; names may be a
     * comma list; an empty input ends the command.
     */
    private static void LayerCommand(CFxCommand cmd)
    {
        int i = 0;
        while (i < cmd.m_Args.size())
        {
            String option = StripPrefix(cmd.Arg(i++)).toUpperCase(Locale.ROOT);
            if (option.isEmpty())
                break;
            String names = cmd.Arg(i++);
            for (String name : names.split(","))
            {
                name = Unquote(name.trim());
                if (!name.isEmpty())
                    LayerOption(option, name);
            }
        }
    }

    static void LayerOption(String option, String name)
    {
        int index;
        int flags = 0;
        String message = null;
        String realName = name;
        synchronized (CadCore.class)
        {
            if (s_Drawing == null)
                return;
            index = s_Drawing.IndexOfLayer(name);
            CFxLayer layer = index < 0 ? null : s_Drawing.m_Layers.get(index);
            switch (option)
            {
                case "ON":
                case "OFF":
                case "FREEZE":
                case "THAW":
                    if (layer == null)
                        message = "Cannot find layer \"" + name + "\".";
                    else if (option.equals("FREEZE") && layer.m_sName.equals(s_Drawing.m_sCurrentLayer))
                        message = "Cannot freeze layer \"" + layer.m_sName + "\". It is the current layer.";
                    else
                    {
                        if (option.equals("ON") || option.equals("OFF"))
                            layer.m_bOn = option.equals("ON");
                        else
                            layer.m_bFrozen = option.equals("FREEZE");
                        s_Drawing.m_iDbMod++;
                        flags = layer.Flags();
                        realName = layer.m_sName;
                    }
                    break;
                case "SET":
                    if (layer == null)
                        message = "Cannot find layer \"" + name + "\".";
                    else if (layer.m_bFrozen)
                        message = "Cannot set a frozen layer current.";
                    else
                        s_Drawing.m_sCurrentLayer = layer.m_sName;
                    index = -1;
                    break;
                case "NEW":
                case "MAKE":
                    if (layer == null)
                    {
                        s_Drawing.m_Layers.add(new CFxLayer(name));
                        s_Drawing.m_iDbMod++;
                    }
                    if (option.equals("MAKE"))
                        s_Drawing.m_sCurrentLayer = layer == null ? name : layer.m_sName;
                    index = -1;
                    break;
                default:
                    message = "Invalid option \"" + option + "\".";
                    index = -1;
            }
        }
        if (message != null)
        {
            PrintMessage(message);
            return;
        }
        if (index >= 0)
        {
            CFxLayerManagerJni manager = CurrentLayerManager();
            if (manager != null)
            {
                Record("CFxLayerManagerJni.Invalidate", index, flags, realName);
                manager.Invalidate(index, flags, realName);
            }
        }
    }

    /** "_SETVARIABLE\nCLAYER\n\"name\"\n"; other names are kept as system variables. */
    private static void SetVariableCommand(CFxCommand cmd)
    {
        String name = cmd.Arg(0).toUpperCase(Locale.ROOT);
        String value = cmd.Arg(1);
        if (name.isEmpty())
            return;
        if (name.equals("CLAYER"))
            LayerOption("SET", value);
        else if (name.equals("CTAB"))
            ActivateSheet(value);
        else if (name.equals("DBMOD"))
            PrintMessage("DBMOD cannot be set.");
        else
            SetVariable(name, value);
    }

    /** "_SHEET_CONTROL\n_ACTIVATE\nname\n" */
    private static void SheetCommand(CFxCommand cmd)
    {
        String option = StripPrefix(cmd.Arg(0)).toUpperCase(Locale.ROOT);
        if (option.equals("ACTIVATE"))
            ActivateSheet(cmd.Arg(1));
        else if (!option.isEmpty())
            PrintMessage("Invalid option \"" + option + "\".");
    }

    private static void ActivateSheet(String name)
    {
        String message = null;
        synchronized (CadCore.class)
        {
            if (s_Drawing == null)
                return;
            int order = GetSheetTabOrder(name);
            if (order < 0)
                message = "Cannot find sheet \"" + name + "\".";
            else
                s_Drawing.m_sActiveSheet = s_Drawing.m_Sheets.get(order);
        }
        if (message != null)
            PrintMessage(message);
    }

    /** "_LOADPLUGIN\nname\n", "_UNLOADPLUGIN\nname\n", "_UNINSTALLPLUGIN\nname\n" */
    private static void LoadPluginCommand(CFxCommand cmd)
    {
        String plugin = cmd.Arg(0);
        if (plugin.isEmpty())
            return;
        boolean bLoad = cmd.m_sName.equals("LOADPLUGIN");
        synchronized (CadCore.class)
        {
            if (bLoad)
                s_LoadedPlugins.add(plugin);
            else
                s_LoadedPlugins.remove(plugin);
        }
        if (cmd.m_sName.equals("UNINSTALLPLUGIN"))
        {
            Record("CFxJNIEntryPoint.UninstallPlugin", plugin);
            CFxJNIEntryPoint.UninstallPlugin(plugin);
        }
        else
        {
            Record("CFxJNIEntryPoint.SetPluginState", plugin, bLoad);
            CallStatic(CFxJNIEntryPoint.class, "SetPluginState", new Class<?>[] { String.class, boolean.class }, plugin, bLoad);
        }
    }

    // ---- calls into the Java side ----

    static int MessageBox(String text, int flags)
    {
        Record("CFxJNIEntryPoint.doMessageBox", text, flags);
        return CFxJNIEntryPoint.doMessageBox(CFxJNIEntryPoint.GetAppName(), text, flags);
    }

    static void PrintMessage(String text)
    {
        Record("CFxJNIEntryPoint.PrintMessage", text);
        CFxJNIEntryPoint.PrintMessage(text);
    }

    /** Calls a static method whatever its access, as JNI does. */
    static Object CallStatic(Class<?> cls, String name, Class<?>[] types, Object... args)
    {
        try
        {
            Method m = cls.getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m.invoke(null, args);
        }
        catch (InvocationTargetException e)
        {
            Throwable t = e.getCause();
            if (t instanceof RuntimeException)
                throw (RuntimeException) t;
            throw new RuntimeException(t);
        }
        catch (ReflectiveOperationException e)
        {
            throw new RuntimeException(e);
        }
    }

    /**
     * Calls a method of a Java peer's class or one of its bases whatever its access (SetThis and the
     * like), as JNI does.
     */
    static Object CallMethod(Object target, String name, Class<?>[] types, Object... args)
    {
        for (Class<?> c = target.getClass(); c != null; c = c.getSuperclass())
        {
            Method m;
            try
            {
                m = c.getDeclaredMethod(name, types);
            }
            catch (NoSuchMethodException e)
            {
                continue;
            }
            try
            {
                m.setAccessible(true);
                return m.invoke(target, args);
            }
            catch (InvocationTargetException e)
            {
                Throwable t = e.getCause();
                throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
            }
            catch (IllegalAccessException e)
            {
                throw new RuntimeException(e);
            }
        }
        throw new RuntimeException("no method " + name + " in " + target.getClass());
    }

    // ---------------------------------------------------------------------------------------------
    // network requests made by the core (read back through CFxNetworkRequest's natives)

    private static final class CFxRequestData
    {
        String m_sURL;
        String[] m_HeaderNames;
        String[] m_HeaderValues;
        CFxNetworkReply m_Reply;
    }

    private static final Map<Long, CFxRequestData> s_Requests = new HashMap<Long, CFxRequestData>();

    /**
     * Makes a request and its reply as the core does, for a command that hands it to
     * CFxNetworkAccessManager.DoRequest or CFxWebSocket; the reply's callbacks are journalled as
     * "CFxNetworkReply.OnFinished"/"CFxNetworkReply.OnError".
     */
    public static CFxNetworkRequest NewNetworkRequest(String url, Map<String, String> headers)
    {
        CFxNetworkReply reply = new CFxNetworkReply();
        reply.SetThis(NewAddress());

        CFxNetworkRequest request = new CFxNetworkRequest();
        long address = NewAddress();
        request.SetThis(address);

        CFxRequestData data = new CFxRequestData();
        data.m_sURL = url;
        Map<String, String> h = headers == null ? Collections.<String, String>emptyMap() : headers;
        data.m_HeaderNames = h.keySet().toArray(new String[h.size()]);
        data.m_HeaderValues = h.values().toArray(new String[h.size()]);
        data.m_Reply = reply;
        synchronized (s_Requests)
        {
            s_Requests.put(address, data);
        }
        return request;
    }

    private static CFxRequestData Request(long address)
    {
        synchronized (s_Requests)
        {
            return s_Requests.get(address);
        }
    }

    static String GetRequestURL(long address)
    {
        CFxRequestData d = Request(address);
        return d == null ? null : d.m_sURL;
    }

    static String[] GetRequestHeaderNames(long address)
    {
        CFxRequestData d = Request(address);
        return d == null ? null : d.m_HeaderNames;
    }

    static String[] GetRequestHeaderValues(long address)
    {
        CFxRequestData d = Request(address);
        return d == null ? null : d.m_HeaderValues;
    }

    static CFxNetworkReply GetRequestHandler(long address)
    {
        CFxRequestData d = Request(address);
        return d == null ? null : d.m_Reply;
    }

    // ---------------------------------------------------------------------------------------------
    // files

    private static byte[] ReadAll(File f) throws IOException
    {
        try (InputStream in = new FileInputStream(f))
        {
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0)
                out.write(buffer, 0, n);
            return out.toByteArray();
        }
    }

    private static void Copy(File from, File to) throws IOException
    {
        byte[] data = ReadAll(from);
        File parent = to.getAbsoluteFile().getParentFile();
        if (parent != null)
            parent.mkdirs();
        try (OutputStream out = new FileOutputStream(to))
        {
            out.write(data);
        }
    }

    /** The release number of a DWG header ("AC1032" gives 1032); 0 when the file has none. */
    private static int DwgVersion(File f)
    {
        byte[] head = new byte[6];
        try (InputStream in = new FileInputStream(f))
        {
            if (in.read(head) == 6 && head[0] == 'A' && head[1] == 'C')
                return Integer.parseInt(new String(head, 2, 4, StandardCharsets.US_ASCII));
        }
        catch (IOException | NumberFormatException e)
        {
            return 0;
        }
        return 0;
    }

    // ---------------------------------------------------------------------------------------------

    /** The handler of a command text's command, for the posts below. */
    private static CFxCommandHandler Handler(CFxCommand cmd)
    {
        CFxCommandDef def = cmd == null ? null : FindCommand(cmd.m_sName);
        if (def == null || def.m_Handler == null)
            throw new IllegalArgumentException("no command handler for " + (cmd == null ? "an empty line" : cmd.m_sName));
        return def.m_Handler;
    }

    /**
     * Runs a command's work on the app's message queue behind the licence check (tests begin there),
     * e.g. "_BARCODE\n", "^C^C_COMMENTS\n": what the app does once a command has passed
     * CFxReactor.OnCommandStarted, then the work, then the command's end; journalled as
     * "behind check _NAME".
     */
    public static void PostBehindCheck(String text)
    {
        CFxCommand cmd = Parse(text);
        CFxCommandHandler handler = Handler(cmd);
        String name = cmd.m_sName;
        CFxMessageQueue queue = CFxApplication.GetApplication().GetMessageQueue();
        queue.PostMessage(queue.new CFxRunnableEvent(() ->
        {
            Record("behind check", "_" + name);
            queue.OnCommandStarted();
            CFxApplication.GetApplication().GetActiveDocument().OnCommandStarted();
            s_bInsideCommand = true;
            try
            {
                handler.Run(cmd);
            }
            finally
            {
                s_bInsideCommand = false;
                Record("CFxReactor.OnCommandEnded", "_" + name);
                CFxReactor.OnCommandEnded("_" + name);
            }
        }));
    }

    /**
     * Runs a command's work on the core's thread (the app's message queue) with no command start:
     * what the core meets while it loads or saves a drawing (CloudCommands' references).
     */
    public static void Post(String text)
    {
        CFxCommand cmd = Parse(text);
        CFxCommandHandler handler = Handler(cmd);
        CFxMessageQueue queue = CFxApplication.GetApplication().GetMessageQueue();
        queue.PostMessage(queue.new CFxRunnableEvent(() -> handler.Run(cmd)));
    }

    /** Back to the state of a fresh start (nothing started, no drawing, empty journal). */
    public static void Reset()
    {
        synchronized (CadCore.class)
        {
            s_sProfilesPath = null;
            SetDefaultPreferences();
            s_LoadedPlugins.clear();
            s_LispCommands.clear();
            s_InitialDirs.clear();
            s_Variables.clear();
            s_bTouchMode = false;
            s_Drawing = null;
            s_LayerManagers.clear();
            s_iNextAddress = 0x10000L;
            s_bInsideCommand = false;
        }
        synchronized (s_Requests)
        {
            s_Requests.clear();
        }
        DocumentCommands.Reset();
        DialogCommands.Reset();
        DeviceCommands.Reset();
        NetworkCommands.Reset();
        ShadowCallbacks.ShadowCFxCommandBar.s_SetRelativeCalls.set(0);
        ClearCalls();
    }

    static
    {
        Reset();
    }
}

package com.pelvaria.engine;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxCommandBar;
import com.pelvaria.ares.CFxJNIEntryPoint;
import com.pelvaria.ares.CFxJavaDialog;
import com.pelvaria.ares.CFxMessageLoop;
import com.pelvaria.ui.CFxDockWidgetFrame;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Part of the stand-in for the native CAD core: the commands through which the core reaches
 * the document view (command bar input, gestures, ...), as the core would.
 * <ul>
 * <li>_ACTIONBAR uid: a document menu item that Java serves (CFxJNIEntryPoint.OnActionBarActivated);</li>
 * <li>LINE asks points in the command bar (CFxCommandBar.SetInputMode/Start, CFxJNIEntryPoint.MessageLoop):
 *     a tap on the view (the final point), "x,y", "@dx,dy", "len&lt;angle", "@len&lt;angle", the keyword
 *     Undo; Enter ends it, Cancel stops it;</li>
 * <li>CIRCLE asks a center point, then a radius (a distance: typed, or a tapped point);</li>
 * <li>LAYER asks an option on the keyword pad, then a layer name typed in the command bar; the
 *     name of a new layer is asked in the get-string dialog (CFxJNIEntryPoint.GetString);</li>
 * <li>PACKANDSHARE packs the drawing in a zip and shares it (CFxJNIEntryPoint.ShareFile), waiting
 *     until the chooser returns; COMMENTS shows the comments panel (a dock frame in the left area),
 *     HIDECOMMENTS hides it. None is on simple_whitelist: tests begin behind the check with
 *     CadCore.PostBehindCheck.</li>
 * </ul>
 * Points are kept as the core's picked points (GetPickedPoints); a tap near the end of a line
 * drawn here selects it (SetDeselectVisibile), a cancel deselects it.
 */
public final class DocumentCommands
{
    // result codes of CFxUserIO
    private static final int RESULT_STRING = 5005;
    private static final int RESULT_POINT = 5009;
    private static final int RESULT_CANCEL = -5002;

    // input modes of CFxCommandBar
    private static final int MODE_POINT = 1;
    private static final int MODE_DISTANCE = 3;
    private static final int MODE_KEYWORD = 7;
    private static final int MODE_STRING = 11;

    private static final List<double[]> s_PickedPoints = new ArrayList<double[]>();
    private static final List<double[]> s_Lines = new ArrayList<double[]>();
    private static double[] s_LastClick = null;
    private static boolean s_bSelected = false;
    /** The comments panel while the core shows it. */
    private static CFxDockWidgetFrame s_Comments = null;

    private DocumentCommands()
    {
    }

    static void Register()
    {
        CadCore.AddCommand("ACTIONBAR", false, DocumentCommands::ActionBarCommand);
        CadCore.AddCommand("LINE", true, DocumentCommands::LineCommand);
        CadCore.AddCommand("CIRCLE", true, DocumentCommands::CircleCommand);
        CadCore.AddCommand("LAYER", true, DocumentCommands::LayerCommand);
        CadCore.AddCommand("PACKANDSHARE", false, DocumentCommands::PackAndShareCommand);
        CadCore.AddCommand("COMMENTS", false, DocumentCommands::CommentsCommand);
        CadCore.AddCommand("HIDECOMMENTS", false, DocumentCommands::HideCommentsCommand);
    }

    static synchronized void Reset()
    {
        s_PickedPoints.clear();
        s_Lines.clear();
        s_LastClick = null;
        s_bSelected = false;
        s_Comments = null;
    }

    // ---- commands ----

    /** "_ACTIONBAR\nDM_SENDTO\n" */
    private static void ActionBarCommand(CadCore.CFxCommand cmd)
    {
        String uid = cmd.Arg(0);
        if (uid.isEmpty())
            return;
        CadCore.Record("CFxJNIEntryPoint.OnActionBarActivated", uid);
        CFxJNIEntryPoint.OnActionBarActivated(uid);
    }

    /** "_LINE\n": points until Enter; Undo takes the last segment back. */
    private static void LineCommand(CadCore.CFxCommand cmd)
    {
        List<double[]> points = new ArrayList<double[]>();
        try
        {
            while (true)
            {
                boolean bFirst = points.isEmpty();
                Object answer = GetPoint(bFirst ? "Specify start point:" : "Specify next point or [Undo]:",
                        bFirst ? new String[0] : new String[] { "Undo" }, bFirst ? null : points.get(points.size() - 1));
                if (answer == null)
                    return;
                if ("".equals(answer))
                    return;
                if ("Undo".equals(answer))
                {
                    points.remove(points.size() - 1);
                    if (!points.isEmpty())
                        RemoveLastLine();
                    continue;
                }
                double[] p = (double[]) answer;
                if (!points.isEmpty())
                    AddLine(points.get(points.size() - 1), p);
                points.add(p);
            }
        }
        finally
        {
            StopPointInput();
        }
    }

    /** "_CIRCLE\n": a center point, then the radius. */
    private static void CircleCommand(CadCore.CFxCommand cmd)
    {
        Object center;
        try
        {
            center = GetPoint("Specify center point:", new String[0], null);
        }
        finally
        {
            StopPointInput();
        }
        if (!(center instanceof double[]))
            return;
        double[] c = (double[]) center;
        while (true)
        {
            int[] result = new int[1];
            double[] point = new double[3];
            SetInputMode(MODE_DISTANCE);
            String s = MessageLoop(false, "Specify radius:", new String[0], result, point);
            double radius;
            if (result[0] == RESULT_CANCEL)
            {
                CadCore.PrintMessage("*Cancel*");
                return;
            }
            if (result[0] == RESULT_POINT)
                radius = Math.hypot(point[0] - c[0], point[1] - c[1]);
            else
            {
                Double d = ParseNumber(s);
                if (d == null || d <= 0)
                {
                    CadCore.PrintMessage("Requires a positive distance.");
                    continue;
                }
                radius = d;
            }
            CadCore.Record("CIRCLE", c, radius);
            CadCore.PrintMessage("Circle at " + Format(c) + " with radius " + Num(radius) + ".");
            return;
        }
    }

    private static final String[] LAYER_OPTIONS = { "Set", "New", "ON", "OFF", "Freeze", "Thaw" };

    /**
     * "_LAYER\n": an option from the keyword pad (or typed), then the layer's name typed in the
     * command bar; New asks the name in the get-string dialog. Enter ends the command.
     */
    private static void LayerCommand(CadCore.CFxCommand cmd)
    {
        while (true)
        {
            int[] result = new int[1];
            SetInputMode(MODE_KEYWORD);
            String s = MessageLoop(false, "Enter an option [Set/New/ON/OFF/Freeze/Thaw]:", LAYER_OPTIONS, result, new double[3]);
            if (result[0] == RESULT_CANCEL)
            {
                CadCore.PrintMessage("*Cancel*");
                return;
            }
            if (s == null || s.trim().isEmpty())
                return;
            String option = MatchKeyword(s.trim(), LAYER_OPTIONS);
            if (option == null)
            {
                CadCore.PrintMessage("Invalid option keyword.");
                continue;
            }
            String name;
            if (option.equals("New"))
            {
                int[] r = new int[1];
                CadCore.Record("CFxJNIEntryPoint.GetString", "New layer name", "");
                name = CFxJNIEntryPoint.GetString("New layer name", "", r);
                if (r[0] != RESULT_STRING || name == null || name.trim().isEmpty())
                    continue;
                name = name.trim();
                CadCore.Record("LAYER", "NEW", name);
                if (CadCore.GetLayerIndex(name) >= 0)
                    CadCore.PrintMessage("Layer \"" + name + "\" already exists.");
                else
                    CadCore.LayerOption("NEW", name);
                continue;
            }
            int[] r = new int[1];
            SetInputMode(MODE_STRING);
            name = MessageLoop(false, "Enter name of layer:", new String[0], r, new double[3]);
            if (r[0] == RESULT_CANCEL)
            {
                CadCore.PrintMessage("*Cancel*");
                return;
            }
            if (name == null || name.trim().isEmpty())
                continue;
            name = name.trim();
            CadCore.Record("LAYER", option.toUpperCase(Locale.ROOT), name);
            CadCore.LayerOption(option.toUpperCase(Locale.ROOT), name);
        }
    }

    /** "_PACKANDSHARE\n": the drawing packed in &lt;name&gt;.zip in the cache, shared; waits for the chooser. */
    private static void PackAndShareCommand(CadCore.CFxCommand cmd)
    {
        String path = CadCore.GetDrawingPath();
        if (path == null)
            return;
        File drawing = new File(path);
        File pack = new File(CFxApplication.GetApplication().getCacheDir(), drawing.getName().replaceFirst("\\.[^.]*$", "") + ".zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(pack)))
        {
            zip.putNextEntry(new ZipEntry(drawing.getName()));
            zip.write(Files.readAllBytes(drawing.toPath()));
            zip.closeEntry();
        }
        catch (IOException e)
        {
            CadCore.PrintMessage("Cannot pack \"" + path + "\".");
            return;
        }
        CFxMessageLoop current = CFxApplication.GetApplication().GetMessageLoop();
        CadCore.Record("CFxJNIEntryPoint.ShareFile", pack.getAbsolutePath());
        // package-private: JNI reaches it whatever its access
        CadCore.CallStatic(CFxJNIEntryPoint.class, "ShareFile", new Class<?>[] { String.class }, pack.getAbsolutePath());
        current.Suspend();   // the share loop's end (the chooser's result) resumes it
        CadCore.Record("shared", pack.getName());
    }

    /** "^C^C_COMMENTS\n": the comments panel in the left dock area. */
    private static void CommentsCommand(CadCore.CFxCommand cmd)
    {
        CFxDockWidgetFrame frame;
        synchronized (DocumentCommands.class)
        {
            if (s_Comments == null)
            {
                s_Comments = new CFxDockWidgetFrame();
                CadCore.CallMethod(s_Comments, "SetThis", new Class<?>[] { long.class }, CadCore.NewAddress());
                s_Comments.SetArea(CFxDockWidgetFrame.LEFT);
                s_Comments.SetTitle("Comments");
            }
            frame = s_Comments;
        }
        CadCore.Record("comments", true);
        CFxJavaDialog.SetVisible(frame, true);
    }

    /** "^C^C_HIDECOMMENTS": the comments panel is hidden. */
    private static void HideCommentsCommand(CadCore.CFxCommand cmd)
    {
        CFxDockWidgetFrame frame;
        synchronized (DocumentCommands.class)
        {
            frame = s_Comments;
        }
        CadCore.Record("comments", false);
        if (frame != null)
            CFxJavaDialog.SetVisible(frame, false);
    }

    // ---- asking for input ----

    /**
     * One point prompt. Returns the point, a keyword, "" for Enter, or null for Cancel. Typed
     * input is read as "x,y[,z]", "len&lt;angle", and relative to the last point with "@".
     */
    private static Object GetPoint(String prompt, String[] keywords, double[] last)
    {
        while (true)
        {
            SetInputMode(MODE_POINT);
            StartPointInput();
            int[] result = new int[1];
            double[] point = new double[3];
            String s = MessageLoop(true, prompt, keywords, result, point);
            if (result[0] == RESULT_CANCEL)
            {
                CadCore.PrintMessage("*Cancel*");
                return null;
            }
            double[] p = null;
            if (result[0] == RESULT_POINT)
                p = point.clone();
            else
            {
                String text = s == null ? "" : s.trim();
                if (text.isEmpty())
                    return "";
                String keyword = MatchKeyword(text, keywords);
                if (keyword != null)
                    return keyword;
                p = ParsePoint(text, last);
                if (p == null)
                {
                    CadCore.PrintMessage("Invalid point.");
                    continue;
                }
            }
            synchronized (DocumentCommands.class)
            {
                s_PickedPoints.add(p);
            }
            CadCore.Record("point", p);
            return p;
        }
    }

    private static String MessageLoop(boolean bPoint, String prompt, String[] keywords, int[] result, double[] point)
    {
        String columns = String.join(";", keywords);
        CadCore.Record("CFxJNIEntryPoint.MessageLoop", prompt, columns);
        String s = CFxJNIEntryPoint.MessageLoop(bPoint, prompt, columns, columns, result, point);
        CadCore.Record("MessageLoop result", result[0], s);
        return s;
    }

    private static void SetInputMode(int mode)
    {
        Object bar = CFxCommandBar.GetCommandBar();
        CadCore.CallMethod(bar, "SetInputMode", new Class<?>[] { int.class, boolean.class, int.class, int.class }, mode, false, 0, 0);
    }

    /** Shows the coordinate entry button near the pointer. */
    private static void StartPointInput()
    {
        ((CFxCommandBar) CFxCommandBar.GetCommandBar()).Start();
    }

    private static void StopPointInput()
    {
        ((CFxCommandBar) CFxCommandBar.GetCommandBar()).Stop();
    }

    private static String MatchKeyword(String text, String[] keywords)
    {
        for (String k : keywords)
            if (k.equalsIgnoreCase(text))
                return k;
        return null;
    }

    static double[] ParsePoint(String text, double[] last)
    {
        boolean bRelative = text.startsWith("@");
        String t = bRelative ? text.substring(1) : text;
        double[] base = bRelative && last != null ? last : new double[3];
        int angle = t.indexOf('<');
        if (angle >= 0)
        {
            Double len = ParseNumber(t.substring(0, angle));
            Double deg = ParseNumber(t.substring(angle + 1));
            if (len == null || deg == null)
                return null;
            double a = Math.toRadians(deg);
            return new double[] { base[0] + len * Math.cos(a), base[1] + len * Math.sin(a), base[2] };
        }
        String[] parts = t.split(",");
        if (parts.length < 2 || parts.length > 3)
            return null;
        double[] p = new double[3];
        for (int i = 0; i < parts.length; i++)
        {
            Double d = ParseNumber(parts[i]);
            if (d == null)
                return null;
            p[i] = base[i] + d;
        }
        return p;
    }

    private static Double ParseNumber(String s)
    {
        try
        {
            return Double.valueOf(s.trim());
        }
        catch (NumberFormatException e)
        {
            return null;
        }
    }

    // ---- drawing state ----

    private static void AddLine(double[] from, double[] to)
    {
        synchronized (DocumentCommands.class)
        {
            s_Lines.add(new double[] { from[0], from[1], to[0], to[1] });
        }
        CadCore.Record("LINE", from, to);
    }

    private static void RemoveLastLine()
    {
        synchronized (DocumentCommands.class)
        {
            if (!s_Lines.isEmpty())
                s_Lines.remove(s_Lines.size() - 1);
        }
        CadCore.Record("LINE undone");
    }

    // ---- input from the view (called by the shadows) ----

    /** A mouse event: the button's release is where the point was picked. */
    static synchronized void OnMouseEvent(int type, int x, int y)
    {
        if (type == 3)
            s_LastClick = new double[] { x, y, 0 };
    }

    /** The final point of a point prompt: where the view was last clicked. */
    static synchronized boolean GetFinalPoint(double[] point)
    {
        for (int i = 0; point != null && i < point.length; i++)
            point[i] = s_LastClick != null && i < s_LastClick.length ? s_LastClick[i] : 0;
        return s_LastClick != null;
    }

    /** A tap outside a command: selects the line with an end within the pick box. */
    static boolean Select(int x, int y)
    {
        int box = Math.max(CadCore.GetPreferenceInt("Drafting.PickBox"), 1);
        boolean bFound = false;
        synchronized (DocumentCommands.class)
        {
            for (double[] l : s_Lines)
                if (Math.hypot(l[0] - x, l[1] - y) <= box || Math.hypot(l[2] - x, l[3] - y) <= box)
                    bFound = true;
            if (!bFound)
                return false;
            s_bSelected = true;
        }
        CadCore.Record("CFxJNIEntryPoint.SetDeselectVisibile", true, "LINE");
        CFxJNIEntryPoint.SetDeselectVisibile(true, "LINE");
        return true;
    }

    static synchronized boolean IsSelectionEmpty()
    {
        return !s_bSelected;
    }

    /** "^C" cancels the selection. */
    static void OnCancel()
    {
        synchronized (DocumentCommands.class)
        {
            if (!s_bSelected)
                return;
            s_bSelected = false;
        }
        CadCore.Record("CFxJNIEntryPoint.SetDeselectVisibile", false, "");
        CFxJNIEntryPoint.SetDeselectVisibile(false, "");
    }

    /** The points picked in this session, "x,y,z" each, separated by ";". */
    static synchronized String GetPickedPoints()
    {
        StringBuilder sb = new StringBuilder();
        for (double[] p : s_PickedPoints)
        {
            if (sb.length() > 0)
                sb.append(';');
            sb.append(Format(p));
        }
        return sb.toString();
    }

    private static String Format(double[] p)
    {
        return Num(p[0]) + "," + Num(p[1]) + "," + Num(p[2]);
    }

    private static String Num(double d)
    {
        double r = Math.round(d * 1e6) / 1e6;
        return r == Math.rint(r) ? Long.toString((long) r) : Double.toString(r);
    }
}

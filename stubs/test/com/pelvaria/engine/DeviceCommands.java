package com.pelvaria.engine;

import android.view.View;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxDocumentActivity;
import com.pelvaria.ares.CFxGPS;
import com.pelvaria.ares.CFxImageChooser;
import com.pelvaria.ares.CFxJNIEntryPoint;
import com.pelvaria.ares.CFxMessageLoop;
import com.pelvaria.ares.CFxVoiceNoteRecorder;
import com.pelvaria.smtouch.CSmJNIEntryPoint;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Part of the stand-in for the native CAD core: the commands through which the core reaches
 * the devices (voice notes, pictures, GPS, distance meters, bar codes), as the core would. Each
 * runs on the message-loop thread, calls the Java side, journals the call and its answer, and
 * tells the answer on the command line (a toast), as the core's prompt would:
 * <ul>
 * <li>VOICENOTE: a new voice note in the dialog (GetVoicenote); EDITVOICENOTE: the last note in
 *     the dialog (SetVoicenote).</li>
 * <li>INPLACEVOICENOTE: an in-place voice note at the middle of the view: recorded while its
 *     button is held (RecordVoiceNote, then GetVoiceNoteAudioData), then played back
 *     (PlayVoiceNote) until it is stopped with a cancel (Back), then FinishPlaying.</li>
 * <li>PICTURENOTE: a picture from the camera or the gallery (CFxImageChooser.getImageName);
 *     SHOWPICTURENOTE: the last picture with its description and time (ShowPictureNote).</li>
 * <li>GPS: init, the position, then updates to the core (NativeUpdateListender); GPSOFF: de-init.</li>
 * <li>BTDISTANCE: a Bluetooth distance meter (InitBluetooth); DISTOSEARCH and DISTOMEASURE: the
 *     DISTO interface (CSmJNIEntryPoint.ShowSearchDistoDlg, Measure).</li>
 * <li>BARCODE: a bar code (ScanBarCode).</li>
 * </ul>
 * In free mode (the licence server stand-in always refuses) every one of them is refused where the
 * core starts a command (CFxReactor.OnCommandStarted, after CFxDocumentActivity.ExecuteCommand has
 * refused it with a toast): tests begin behind that check with PostBehindCheck.
 */
public final class DeviceCommands
{
    private DeviceCommands()
    {
    }

    /** The voice note the core holds: its audio and text (from VOICENOTE or INPLACEVOICENOTE). */
    private static volatile byte[] s_VoiceNote = null;
    private static volatile String s_sVoiceNoteText = "";
    /** The last picture (PICTURENOTE), its description and time. */
    private static volatile String s_sPicture = null;
    /** A cancel the core acts on while a command waits (the in-place voice note). */
    private static volatile Runnable s_OnCancel = null;

    private static Map<String, CadCore.CFxCommandHandler> Handlers()
    {
        Map<String, CadCore.CFxCommandHandler> m = new LinkedHashMap<String, CadCore.CFxCommandHandler>();
        m.put("VOICENOTE", DeviceCommands::VoiceNoteCommand);
        m.put("EDITVOICENOTE", DeviceCommands::EditVoiceNoteCommand);
        m.put("INPLACEVOICENOTE", DeviceCommands::InplaceVoiceNoteCommand);
        m.put("PICTURENOTE", DeviceCommands::PictureNoteCommand);
        m.put("SHOWPICTURENOTE", DeviceCommands::ShowPictureNoteCommand);
        m.put("GPS", DeviceCommands::GpsCommand);
        m.put("GPSOFF", DeviceCommands::GpsOffCommand);
        m.put("BTDISTANCE", DeviceCommands::BluetoothDistanceCommand);
        m.put("DISTOSEARCH", DeviceCommands::DistoSearchCommand);
        m.put("DISTOMEASURE", DeviceCommands::DistoMeasureCommand);
        m.put("BARCODE", DeviceCommands::BarCodeCommand);
        return m;
    }

    static void Register()
    {
        for (Map.Entry<String, CadCore.CFxCommandHandler> e : Handlers().entrySet())
            CadCore.AddCommand(e.getKey(), true, e.getValue());
    }

    /** Back to a fresh start (CadCore.Reset). */
    static void Reset()
    {
        s_VoiceNote = null;
        s_sVoiceNoteText = "";
        s_sPicture = null;
        s_OnCancel = null;
    }

    /** Called by CadCore for a cancel ("^C") that reaches the core. */
    static void OnCancel()
    {
        Runnable r = s_OnCancel;
        if (r != null)
            r.run();
    }

    /**
     * Begins behind the licence check: posts the work of a device command ("_BARCODE\n", or
     * "_SHOWPICTURENOTE\npath\ndescription\ntime\n") on the app's message queue, where the core runs
     * it once its command has started; journalled as "behind check _NAME".
     */
    public static void PostBehindCheck(String text)
    {
        List<String> args = new ArrayList<String>(Arrays.asList(text.split("\n")));
        String name = args.remove(0).replace("_", "").trim().toUpperCase(Locale.ROOT);
        CadCore.CFxCommandHandler handler = Handlers().get(name);
        if (handler == null)
            throw new IllegalArgumentException("no device command " + name);
        CadCore.CFxCommand cmd = new CadCore.CFxCommand(name, args, text);
        CadCore.PostBehindCheck(name, handler, cmd);
    }

    /** Waits as the core does for the Java side: a nested message loop runs until it exits. */
    private static void WaitInNestedLoop()
    {
        CFxMessageLoop current = CFxApplication.GetApplication().GetMessageLoop();
        CFxMessageLoop nested = new CFxMessageLoop();
        nested.Start();
        current.Suspend();
    }

    private static int[] MiddleOfView()
    {
        View v = CFxApplication.GetApplication().GetActiveDocument().GetOverallWindowGL();
        return new int[] { v.getWidth() / 2, v.getHeight() / 2 };
    }

    // ---- voice notes ----

    private static void VoiceNoteCommand(CadCore.CFxCommand cmd)
    {
        Microphone.Install();
        int[] result = { 0 };
        String[] text = { "" };
        byte[] audio = CFxJNIEntryPoint.GetVoicenote(result, text);
        CadCore.Record("CFxJNIEntryPoint.GetVoicenote", result[0], audio == null ? -1 : audio.length, text[0]);
        if (result[0] == 5100 && audio != null)
        {
            s_VoiceNote = audio;
            s_sVoiceNoteText = text[0] == null ? "" : text[0];
            CadCore.PrintMessage("Voice note: " + audio.length + " bytes, \"" + s_sVoiceNoteText + "\"");
        }
        else
            CadCore.PrintMessage("*Cancel*");
    }

    private static void EditVoiceNoteCommand(CadCore.CFxCommand cmd)
    {
        if (s_VoiceNote == null)
        {
            CadCore.PrintMessage("No voice note.");
            return;
        }
        Microphone.Install();
        CadCore.Record("CFxJNIEntryPoint.SetVoicenote", s_VoiceNote.length, s_sVoiceNoteText);
        CFxJNIEntryPoint.SetVoicenote(s_VoiceNote, s_sVoiceNoteText);
    }

    private static void InplaceVoiceNoteCommand(CadCore.CFxCommand cmd)
    {
        Microphone.Install();
        int[] xy = MiddleOfView();
        CadCore.Record("CFxVoiceNoteRecorder.RecordVoiceNote", xy[0], xy[1]);
        s_OnCancel = DeviceCommands::StopVoiceNote;
        try
        {
            if (!CFxVoiceNoteRecorder.RecordVoiceNote(xy[0], xy[1]))
            {
                CadCore.PrintMessage("*Cancel*");
                return;
            }
            WaitInNestedLoop();   // until the button is released (or a cancel)
            byte[] audio = CFxVoiceNoteRecorder.GetVoiceNoteAudioData();
            CadCore.Record("CFxVoiceNoteRecorder.GetVoiceNoteAudioData", audio.length);
            if (audio.length == 1 && audio[0] == -1)
            {
                CadCore.PrintMessage("*Cancel*");
                return;
            }
            CadCore.PrintMessage("Voice note recorded: " + audio.length + " bytes");
            CadCore.Record("CFxVoiceNoteRecorder.PlayVoiceNote", audio.length, "");
            CFxVoiceNoteRecorder.PlayVoiceNote(audio, "", xy[0], xy[1]);
            WaitInNestedLoop();   // until a cancel stops it
            String text = CFxVoiceNoteRecorder.FinishPlaying();
            CadCore.Record("CFxVoiceNoteRecorder.FinishPlaying", text);
            s_VoiceNote = audio;
            s_sVoiceNoteText = text;
            CadCore.PrintMessage("Voice note: " + audio.length + " bytes, \"" + text + "\"");
        }
        finally
        {
            s_OnCancel = null;
        }
    }

    /** A cancel while the in-place voice note runs stops it, as the core does. */
    private static void StopVoiceNote()
    {
        CFxDocumentActivity doc = CFxApplication.GetApplication().GetActiveDocument();
        CFxVoiceNoteRecorder recorder = doc.GetVoiceNoteRecorder();
        if (recorder.IsRunning())
        {
            CadCore.Record("CFxVoiceNoteRecorder.Stop");
            recorder.Stop();
        }
    }

    // ---- pictures ----

    private static void PictureNoteCommand(CadCore.CFxCommand cmd)
    {
        String path = CFxImageChooser.getImageName();
        CadCore.Record("CFxImageChooser.getImageName", path);
        if (path == null || path.isEmpty())
        {
            CadCore.PrintMessage("No picture.");
            return;
        }
        s_sPicture = path;
        CadCore.PrintMessage("Picture: " + path);
    }

    /** "_SHOWPICTURENOTE\n[path\ndescription\ntime]\n": without inputs, the last picture. */
    private static void ShowPictureNoteCommand(CadCore.CFxCommand cmd)
    {
        String path = cmd.Arg(0).isEmpty() ? s_sPicture : cmd.Arg(0);
        if (path == null)
        {
            CadCore.PrintMessage("No picture note.");
            return;
        }
        String desc = cmd.Arg(1);
        String time = cmd.Arg(2).isEmpty() ? TimeOf(path) : cmd.Arg(2);
        CadCore.Record("CFxJNIEntryPoint.ShowPictureNote", path, desc, time);
        CFxJNIEntryPoint.ShowPictureNote(path, desc, time);
    }

    private static String TimeOf(String path)
    {
        return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm", java.util.Locale.US)
                .format(new java.util.Date(new java.io.File(path).lastModified()));
    }

    // ---- GPS ----

    private static CFxGPS.NativeUpdateListender s_GpsListener = null;

    private static void GpsCommand(CadCore.CFxCommand cmd)
    {
        boolean bActive = CFxGPS.initGPSModule();
        CadCore.Record("CFxGPS.initGPSModule", bActive);
        if (!bActive)
        {
            CadCore.PrintMessage("GPS is not available.");
            return;
        }
        double[] position = CFxGPS.getGPSDataAsArray();
        CadCore.Record("CFxGPS.getGPSDataAsArray", position);
        CadCore.PrintMessage("GPS: " + Arrays.toString(position));
        if (s_GpsListener == null)
            s_GpsListener = new CFxGPS.NativeUpdateListender();
        CFxGPS.autoUpdate(s_GpsListener);
    }

    private static void GpsOffCommand(CadCore.CFxCommand cmd)
    {
        CFxGPS.removeListener(s_GpsListener);
        CFxGPS.deInitGPSModule();
        CadCore.Record("CFxGPS.deInitGPSModule", CFxGPS.isActive());
    }

    // ---- distance meters ----

    private static void BluetoothDistanceCommand(CadCore.CFxCommand cmd)
    {
        CadCore.Record("CFxJNIEntryPoint.InitBluetooth");
        CFxJNIEntryPoint.InitBluetooth();
    }

    private static void DistoSearchCommand(CadCore.CFxCommand cmd)
    {
        CadCore.Record("CSmJNIEntryPoint.ShowSearchDistoDlg");
        CSmJNIEntryPoint.ShowSearchDistoDlg();
    }

    private static void DistoMeasureCommand(CadCore.CFxCommand cmd)
    {
        CadCore.Record("CSmJNIEntryPoint.Measure");
        CSmJNIEntryPoint.Measure();
    }

    // ---- bar codes ----

    private static void BarCodeCommand(CadCore.CFxCommand cmd)
    {
        String code = CFxJNIEntryPoint.ScanBarCode();
        CadCore.Record("CFxJNIEntryPoint.ScanBarCode", code);
        CadCore.PrintMessage(code == null || code.isEmpty() ? "No bar code." : "Bar code: " + code);
    }
}

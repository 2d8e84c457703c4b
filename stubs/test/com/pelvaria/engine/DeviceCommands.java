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

import java.util.Arrays;

/**
 * Part of the stand-in for the native CAD core: the commands through which the core reaches
 * the devices (voice notes, pictures, GPS, distance meters, bar codes), as the core would. Each
 * runs on the message-loop thread, calls the Java side, journals the call and its answer, and
 * tells the answer on the command line (a toast), as the core's prompt would:
 * <ul>
 * <li>VOICENOTE: a new voice note in the dialog (GetVoicenote).</li>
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
 * refused it with a toast): tests begin behind that check with CadCore.PostBehindCheck.
 */
public final class DeviceCommands
{
    private DeviceCommands()
    {
    }

    /** The last picture (PICTURENOTE), its description and time. */
    private static volatile String s_sPicture = null;
    /** A cancel the core acts on while a command waits (the in-place voice note). */
    private static volatile Runnable s_OnCancel = null;

    static void Register()
    {
        CadCore.AddCommand("VOICENOTE", true, DeviceCommands::VoiceNoteCommand);
        CadCore.AddCommand("INPLACEVOICENOTE", true, DeviceCommands::InplaceVoiceNoteCommand);
        CadCore.AddCommand("PICTURENOTE", true, DeviceCommands::PictureNoteCommand);
        CadCore.AddCommand("SHOWPICTURENOTE", true, DeviceCommands::ShowPictureNoteCommand);
        CadCore.AddCommand("GPS", true, DeviceCommands::GpsCommand);
        CadCore.AddCommand("GPSOFF", true, DeviceCommands::GpsOffCommand);
        CadCore.AddCommand("BTDISTANCE", true, DeviceCommands::BluetoothDistanceCommand);
        CadCore.AddCommand("DISTOSEARCH", true, DeviceCommands::DistoSearchCommand);
        CadCore.AddCommand("DISTOMEASURE", true, DeviceCommands::DistoMeasureCommand);
        CadCore.AddCommand("BARCODE", true, DeviceCommands::BarCodeCommand);
    }

    /** Back to a fresh start (CadCore.Reset). */
    static void Reset()
    {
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
            CadCore.PrintMessage("Voice note: " + audio.length + " bytes, \"" + (text[0] == null ? "" : text[0]) + "\"");
        else
            CadCore.PrintMessage("*Cancel*");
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

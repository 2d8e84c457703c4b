/*
 * Exercises the voice-note dialog and the in-place recorder through the host. A ShadowAudioTrack
 * listener appends every played buffer to m_Played, so a test can compare the bytes played with
 * the byte count reported in the core's recorded call. Core calls come back as space-separated
 * strings and are parsed by token position. Start posts a command behind the licence check and
 * settles. Await polls because recording runs on its own thread.
 */
package com.pelvaria.ares;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.pelvaria.FromStart;
import com.pelvaria.engine.CadCore;
import com.pelvaria.host.AppHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioTrack;

import java.io.ByteArrayOutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class DeviceVoiceNoteTest
{
    /**
     * Written by the audio listener and read by the assertions, so both sides lock on it.
     */
    private final ByteArrayOutputStream m_Played = new ByteArrayOutputStream();

    private void ListenToSpeaker()
    {
        ShadowAudioTrack.addAudioDataListener((track, audioData, format) ->
        {
            synchronized (m_Played)
            {
                m_Played.write(audioData, 0, audioData.length);
            }
        });
    }

    /** Behind the licence check (free mode refuses the command), as the core runs it. */
    private static void Start(AppHost host, String command)
    {
        CadCore.PostBehindCheck(command);
        host.settle();
    }

    /** The recording thread waits for the microphone, which the host does not see: wait for the core's call. */
    private static String Await(AppHost host, String call)
    {
        // Polls the host until the core has recorded the call, then returns that call's text.
        FromStart.until(host, () -> CadCore.GetLastCall(call) != null);
        return CadCore.GetLastCall(call);
    }

    private static int Bytes(String call)
    {
        // Splits on single spaces and reads token 2 as the byte count. For
        // "CFxJNIEntryPoint.GetVoicenote 5100 3200 Door sticks", the result is 3200. Text after it
        // may contain spaces without shifting the index.
        String[] parts = call.split(" ");
        return Integer.parseInt(parts[2]);
    }

    /** The dialog records, plays what it recorded, and OK hands the audio and the edited text to the core. */
    @Test
    public void dialogRecordsPlaysAndReturnsAudioAndText()
    {
        ListenToSpeaker();
        AppHost host = FromStart.toSampleDrawing();
        Start(host, "_VOICENOTE\n");
        host.step("tap Record");
        host.step("tap Stop").step("tap Play");
        host.step("type txtVoicenoteText Door sticks").step("tap OK");

        String call = CadCore.GetLastCall("CFxJNIEntryPoint.GetVoicenote");
        // 5100 marks an accepted note; the edited text is expected at the end of the call.
        assertTrue(call, call.startsWith("CFxJNIEntryPoint.GetVoicenote 5100 ") && call.endsWith(" Door sticks"));
        assertTrue(call, Bytes(call) > 0);
        synchronized (m_Played)
        {
            // Every recorded byte must be played exactly once, so the played total equals the
            // reported count.
            assertEquals(Bytes(call), m_Played.size());
        }
    }

    /** OK while still recording ends the recording and hands its audio to the core. */
    @Test
    public void dialogOkWhileRecordingReturnsTheAudio()
    {
        AppHost host = FromStart.toSampleDrawing();
        Start(host, "_VOICENOTE\n");
        // OK pressed without Stop must still end the recording and report a non-empty buffer.
        host.step("tap Record").step("tap OK");
        String call = CadCore.GetLastCall("CFxJNIEntryPoint.GetVoicenote");
        assertTrue(call, call.startsWith("CFxJNIEntryPoint.GetVoicenote 5100 "));
        assertTrue(call, Bytes(call) > 0);
    }

    /** Exit gives the core the cancel code. */
    @Test
    public void dialogExitCancels()
    {
        AppHost host = FromStart.toSampleDrawing();
        Start(host, "_VOICENOTE\n");
        host.step("tap Exit");
        String call = CadCore.GetLastCall("CFxJNIEntryPoint.GetVoicenote");
        // -5002 is the cancel code, and the host also shows the *Cancel* toast.
        assertTrue(call, call.startsWith("CFxJNIEntryPoint.GetVoicenote -5002 "));
        assertTrue(host.output().contains("[toast] *Cancel*"));
    }

    /**
     * Returns the nth in-place control among the layout's children, counting only
     * CFxInplaceControl views. n++ compares before incrementing, so nth 0 returns the first such
     * control.
     */
    private static View InplaceButton(ViewGroup layout, int nth)
    {
        int n = 0;
        for (int i = 0; i < layout.getChildCount(); i++)
        {
            View v = layout.getChildAt(i);
            if (v instanceof CFxVoiceNoteRecorder.CFxInplaceControl && n++ == nth)
                return v;
        }
        throw new AssertionError("no in-place button " + nth);
    }

    private static void Touch(View v, int action)
    {
        // A single pointer at (1, 1) with down and event times of 0 and no meta state. The event
        // is recycled once dispatched.
        MotionEvent e = MotionEvent.obtain(0, 0, action, 1, 1, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** In place: recorded while held, played back, described, and a cancel (Back) ends it. */
    @Test
    public void inplaceRecordsWhileHeldThenPlaysUntilStopped()
    {
        ListenToSpeaker();
        AppHost host = FromStart.toSampleDrawing();
        Start(host, "_INPLACEVOICENOTE\n");
        ViewGroup layout = (ViewGroup) host.top().findViewById(R.id.main_layout);
        View record = InplaceButton(layout, 0);
        // Down, settle, then up models holding the button while recording runs.
        Touch(record, MotionEvent.ACTION_DOWN);
        host.settle();
        Touch(record, MotionEvent.ACTION_UP);
        host.settle();
        String recorded = Await(host, "CFxVoiceNoteRecorder.GetVoiceNoteAudioData");
        // Here the byte count is token 1 of the recorder's call.
        assertTrue(recorded, recorded != null && Integer.parseInt(recorded.split(" ")[1]) > 0);

        Await(host, "CFxVoiceNoteRecorder.PlayVoiceNote");
        // After recording, the first in-place control is clicked again, which starts playback.
        InplaceButton(layout, 0).performClick();   // play
        host.settle();
        // Sets the text of every EditText in the layout to "Window", the description the core
        // should receive.
        for (int i = 0; i < layout.getChildCount(); i++)
            if (layout.getChildAt(i) instanceof EditText)
                ((EditText) layout.getChildAt(i)).setText("Window");
        host.step("back");

        // Back finishes playback and hands the typed description to the core.
        assertEquals("CFxVoiceNoteRecorder.FinishPlaying Window", Await(host, "CFxVoiceNoteRecorder.FinishPlaying"));
        synchronized (m_Played)
        {
            assertEquals(Integer.parseInt(recorded.split(" ")[1]), m_Played.size());
        }
    }
}

/*
 * Records and plays back 8 kHz mono 16-bit PCM voice notes, using small image buttons, an
 * explanation label and a description field laid over the document's main RelativeLayout. Each
 * static entry point looks up the recorder of the active document. Recording is driven by pressing
 * and releasing the record button, while a worker thread drains the microphone into m_RecordBuffer
 * and then ends the message loop with result 5100. Playback loads the given bytes into the same
 * buffer and streams them to an AudioTrack from m_iPlayerPosition. All view changes are posted
 * with runOnUiThread, so audio and caller threads can use them.
 */
package com.pelvaria.ares;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.support.v4.app.ActivityCompat;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public class CFxVoiceNoteRecorder
{
	private static final String LOG_TAG = "CFxVoiceRecorder";
	/**
	 * With 16-bit mono samples, each frame is 2 bytes, which is why StartPLaying halves byte
	 * counts and doubles frame offsets.
	 */
	private final int SAMPLE_RATE = 8000;

	CFxDocumentActivity m_Document;
	AudioRecord m_Recorder;
	/**
	 * Holds raw PCM bytes for both modes: recording appends to it, and PlayRecord replaces its
	 * content with the note to play.
	 */
	ByteArrayOutputStream m_RecordBuffer;
	CFxInplaceControl m_RecordButton;
	int m_iMinBufferSize;

	AudioTrack m_Player;
	Thread m_PlayerThread;
	CFxInplaceControl m_PlayButton;
	AudioTrack.OnPlaybackPositionUpdateListener m_UpdateListener = null;
	/**
	 * Set to true by each playback thread; PausePlaying and the fallback after write clear it.
	 */
	boolean m_MustCallOnMarkerReached;
	/**
	 * Playback offset in frames, not bytes; it is reset to 0 by stop, by the end marker and by
	 * loading a new note.
	 */
	private int m_iPlayerPosition;
	CFxInplaceControl m_StopButton;
	EditText m_Description;
	TextView m_Explanation;
	int m_iButtonSize;
	int m_iOffset;

	/**
	 * Bit flags: 0x1 while a recording is open, 0x2 while playback controls are shown; IsRunning
	 * reports true if either bit is set.
	 */
	int m_iRunning;
	/**
	 * Set by Stop; GetVoiceNoteAudioData then returns a single marker byte instead of the recorded
	 * audio.
	 */
	boolean m_bCanceled;
	boolean m_permissionAccepted;

	/**
	 * The player and the text views are created once here and reused by every later recording or
	 * playback.
	 */
	public CFxVoiceNoteRecorder(CFxDocumentActivity pDocument)
	{
		m_Document = pDocument;
		m_RecordButton = null;
		m_PlayButton = null;
		m_StopButton = null;
		m_PlayerThread = null;
		m_iRunning = 0;
		m_bCanceled = false;
		
		int iPlayerBufferSize = 
			AudioTrack.getMinBufferSize(
				SAMPLE_RATE, 
				AudioFormat.CHANNEL_OUT_MONO, 
				AudioFormat.ENCODING_PCM_16BIT);
		m_Player = new AudioTrack(
			AudioManager.STREAM_MUSIC, 
			SAMPLE_RATE, 
			AudioFormat.CHANNEL_OUT_MONO,			
			AudioFormat.ENCODING_PCM_16BIT, 
			iPlayerBufferSize, 
			AudioTrack.MODE_STREAM);

		class OnPlaybackPositionUpdateListener implements AudioTrack.OnPlaybackPositionUpdateListener
		{
			@Override
			public void onMarkerReached(AudioTrack track)
			{
				// The marker callback does not run on the UI thread, so the reset is posted: play
				// icon back, stop hidden, track stopped and position rewound to the start.
				m_Document.runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						EnableDescription(true);
						
						if(m_PlayButton != null)
							m_PlayButton.setImageResource(R.drawable.play_aktiv);
						
						if(m_StopButton != null)
							m_StopButton.setVisibility(View.GONE);
						
						m_Player.stop();
						m_iPlayerPosition = 0;
					}
				});
			}

			@Override
			public void onPeriodicNotification(AudioTrack track)
			{
				
			}
		}
		
		m_UpdateListener = new OnPlaybackPositionUpdateListener();
		m_Player.setPlaybackPositionUpdateListener(m_UpdateListener);
		
		m_Explanation = new TextView(m_Document);
		m_Explanation.setBackgroundResource(R.drawable.voice_note_explanation);
		m_Explanation.setTextAppearance(m_Document, R.style.KeywordItemText);
		
		int iPadding = (int)m_Document.getResources().getDimension(R.dimen.voice_note_explanation_padding);		
		// Horizontal padding is twice the vertical padding.
		m_Explanation.setPadding(iPadding * 2, iPadding, iPadding * 2, iPadding);
		
		m_Description = new EditText(m_Document);
		m_Description.setBackgroundResource(R.drawable.voice_note_description);
		m_Description.setTextAppearance(m_Document, R.style.RibbonItemText);
		m_Description.setPadding(iPadding * 2, iPadding, iPadding * 2, iPadding);
		m_Description.setMaxEms(140);

		m_iButtonSize = (int)m_Document.getResources().getDimension(R.dimen.inplace_button_size);
		m_iOffset = (int)m_Document.getResources().getDimension(R.dimen.voice_note_offset);
	}

	/**
	 * Uses the minimum buffer size for both the AudioRecord and the read chunk; if the record is
	 * left uninitialized, it is released and m_Recorder stays null, which StartRecord reports as
	 * failure.
	 */
	private void initializeRecorder()
	{
		m_iMinBufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
		m_Recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, m_iMinBufferSize);
		if(m_Recorder.getState() == AudioRecord.STATE_UNINITIALIZED)
		{
			m_Recorder.release();
			m_Recorder = null;
		}
	}
	
	/**
	 * Needs m_Recorder to be non-null. Stopping makes the worker thread's loop condition false, so
	 * that thread finishes and exits the message loop.
	 */
	public void StopRecord()
	{
		if(m_Recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
			m_Recorder.stop();

		m_Document.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				RemoveView(m_RecordButton);
				RemoveView(m_Explanation);
			}
		});
	}
	
	/**
	 * On API 23 and later without RECORD_AUDIO, registers a result listener for request code 3,
	 * asks for the permission, and blocks this thread on the WaitObject until the listener resumes
	 * it; a refusal returns false.
	 */
	public boolean StartRecord(int X, int Y)
	{
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M)
		{
			if(ActivityCompat.checkSelfPermission(m_Document, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)
			{
				final WaitObject waitForPermission = new WaitObject();
				
				m_permissionAccepted = false;
				m_Document.setOnPermissionResultListener(3, new CFxDocumentActivity.OnPermissionResultListener()
				{

					@Override
					public void onPermissionResult(boolean success)
					{
						m_permissionAccepted = success;
						waitForPermission.resume();
					}
				});

				ActivityCompat.requestPermissions(m_Document,
						new String[]{Manifest.permission.RECORD_AUDIO},
						3);
				waitForPermission.suspend();
				if(!m_permissionAccepted)
					return false;
			}
		}

		if(m_Recorder == null)
			initializeRecorder();
		// Checked a second time because initializeRecorder leaves null when the hardware could not
		// be initialized.
		if(m_Recorder == null)
			return false;

		if(m_RecordButton == null)
		{
			m_RecordButton = new CFxInplaceControl(m_Document) {
				public Thread m_RecordThread;
				@Override
				public void OnReleased()
				{
					StopRecord();
				}

				@Override
				public void OnPressed()
				{
					m_RecordButton.setImageResource(R.drawable.rec_recording);
					// The thread keeps reading until StopRecord ends the recording state, then
					// posts result 5100 and exits the message loop so the waiting caller can
					// continue.
					m_RecordThread = new Thread()
					{
						@Override
						public void run()
						{
							byte[] pcmBuffer = new byte[m_iMinBufferSize];
							while (m_Recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
							{
								int iByteRead = m_Recorder.read(pcmBuffer, 0, m_iMinBufferSize);
								// read can return 0 or a negative error code, so only positive
								// counts are appended.
								if (iByteRead > 0)
									m_RecordBuffer.write(pcmBuffer, 0, iByteRead);
							}

							CFxApplication.GetApplication().GetUserIO().SetResult(5100);
							CFxApplication.GetApplication().GetMessageLoop().Exit();
						}
					};
					// Recording starts before the thread does, so the loop condition holds on its
					// first check.
					m_Recorder.startRecording();
					m_RecordThread.start();
				}
			};
		}
		m_RecordButton.setImageResource(R.drawable.rec_aktiv);
		// A fresh buffer per StartRecord discards any note left from earlier playback or
		// recording.
		m_RecordBuffer = new ByteArrayOutputStream();
		
		// AddButton moves the button again relative to this already shifted X.
		AddButton(m_RecordButton, X + m_iButtonSize, Y);
		PlaceExplanation(R.string.voice_note_recording_explanation, X, Y);
		return true;
	}

	private void PlayRecord(byte[] audioData, String description, int X, int Y)
	{
		if(m_PlayButton == null)
			m_PlayButton = new CFxInplaceControl(m_Document)
			{
				@Override
				public void OnClicked()
				{
					// The action depends on the track's state: stopped starts from
					// m_iPlayerPosition, playing pauses, and paused resumes through the same
					// StartPLaying path.
					if (m_Player.getPlayState() == AudioTrack.PLAYSTATE_STOPPED)
					{
						m_StopButton.setVisibility(View.VISIBLE);
						m_PlayButton.setImageResource(R.drawable.pause_aktiv);
						StartPLaying();
					} else if (m_Player.getPlayState() == AudioTrack.PLAYSTATE_PLAYING)
					{
						PausePlaying();
						m_PlayButton.setImageResource(R.drawable.play_aktiv);
					} else if (m_Player.getPlayState() == AudioTrack.PLAYSTATE_PAUSED)
					{
						StartPLaying();
						m_StopButton.setVisibility(View.VISIBLE);
						m_PlayButton.setImageResource(R.drawable.pause_aktiv);
					}
				}
			};
		m_PlayButton.setImageResource(R.drawable.play_aktiv);
		AddButton(m_PlayButton, X + m_iButtonSize, Y);
		PlaceExplanation(R.string.voice_note_playing_explanation, X, Y);
		PlaceDescription(description, X, Y);
		if(m_StopButton == null)
		{
			m_StopButton = new CFxInplaceControl(m_Document)
			{
				@Override
				public void OnClicked()
				{
					StopPlaying();
					m_PlayButton.setImageResource(R.drawable.play_aktiv);
					m_StopButton.setVisibility(View.GONE);
				}
			};
			m_StopButton.setImageResource(R.drawable.stop_aktiv);
		}
		AddButton(m_StopButton, X + m_iButtonSize * 2, Y);
		// Posted after the AddButton post, so the UI thread hides the stop button only after it
		// has been added.
		m_Document.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				m_StopButton.setVisibility(View.GONE);
			}
		});
		
		if(m_RecordBuffer != null)
		{
			try
			{
				m_RecordBuffer.close();
				m_RecordBuffer = null;
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		// Rewinds so the first press of play starts at frame 0 of the new data.
		m_Player.stop();
		m_iPlayerPosition = 0;
		m_RecordBuffer = new ByteArrayOutputStream();
		m_RecordBuffer.write(audioData, 0, audioData.length);
		m_Player.setPlaybackHeadPosition(m_iPlayerPosition);
	}

	/**
	 * Pause followed by flush drops any queued audio; the position goes back to 0 so the next play
	 * starts at the beginning.
	 */
	protected void StopPlaying()
	{
		m_Player.pause();
		m_Player.flush();
		m_iPlayerPosition = 0;
		m_PlayerThread = null;
		
		EnableDescription(true);
	}

	/**
	 * Adds the track's head position to the stored offset; for example, pausing 4000 frames into a
	 * note that started at 0 stores 4000, which is half a second at 8000 Hz.
	 */
	protected void PausePlaying()
	{
		m_MustCallOnMarkerReached = false;
		m_Player.pause();
		m_iPlayerPosition += m_Player.getPlaybackHeadPosition();
	}

	/**
	 * Example: a 16000-byte buffer holds 8000 frames; resuming at 4000 sets the marker 4000 frames
	 * ahead and writes 8000 bytes starting at byte 8000. The description stays disabled while
	 * audio plays.
	 */
	protected void StartPLaying()
	{
		EnableDescription(false);
		m_PlayerThread = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				m_MustCallOnMarkerReached = true;
				m_Player.stop();
				m_Player.flush();
				int iMarkerPosition = m_RecordBuffer.size() / 2 - m_iPlayerPosition;
				m_Player.setNotificationMarkerPosition(iMarkerPosition);
				m_Player.setPlaybackHeadPosition(m_iPlayerPosition);
				m_Player.play();
				m_Player.write(m_RecordBuffer.toByteArray(), m_iPlayerPosition * 2, m_RecordBuffer.size() - m_iPlayerPosition * 2);
				// In stream mode, write returns once the data is queued; if the flag is still set
				// and the track is initialized, the end handling is run directly and a warning is
				// logged.
				if (m_Player.getState() == AudioTrack.STATE_INITIALIZED && m_MustCallOnMarkerReached)
				{
					m_MustCallOnMarkerReached = false;
					m_UpdateListener.onMarkerReached(m_Player);
					Log.w(LOG_TAG, "missing call to markerReached");
				}
			}
		});
		m_PlayerThread.start();
	}

	/**
	 * Buttons are m_iButtonSize squares. If the right edge passes the usable width (the layout
	 * width minus the ribbon bar when it is visible), the button moves two sizes left of X;
	 * otherwise it moves one size right. Example: size 100, X 950, width 1000 gives a right edge
	 * of 1050, so the left edge is 750.
	 */
	private void AddButton(final CFxInplaceControl button, final int X, final int Y)
	{
		m_Document.runOnUiThread(
			new Runnable()
			{
				@Override
				public void run()
				{
					RelativeLayout pRootView = (RelativeLayout)m_Document.findViewById(R.id.main_layout);
					RelativeLayout.LayoutParams pLayoutParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

					int iWidth = pRootView.getWidth();
					int iHeight = pRootView.getHeight();
					
					if(CFxApplication.GetApplication().GetActiveDocument().GetRibbonBar().isVisible())
						iWidth -= CFxApplication.GetApplication().GetActiveDocument().GetRibbonBar().getWidth();

					int iX = X;
					int iY = Y;
					int iR = X + m_iButtonSize;
					int iB = Y + m_iButtonSize;
					// If the bottom edge passes the layout height, the button moves up by one size
					// from Y.
					if(iB > iHeight)
						iY = iB - (m_iButtonSize * 2);
					if(iR > iWidth)
					{
						iX = X - m_iButtonSize * 2;
					}
					else
					{
						iX = X + m_iButtonSize;
					}

					pLayoutParams.leftMargin = iX;
					pLayoutParams.topMargin = iY;
					pLayoutParams.width = m_iButtonSize;
					pLayoutParams.height = m_iButtonSize;

					pRootView.addView(button, pLayoutParams);
				}
			}
		);
	}

	/**
	 * Uses the same edge tests as AddButton, but with no ribbon-bar correction and a three-size
	 * shift to the left; the label then sits m_iOffset above the row.
	 */
	private void PlaceExplanation(final int idResourceText, final int X, final int Y)
	{
		m_Document.runOnUiThread(
			new Runnable()
			{
				@Override
				public void run()
				{
					m_Explanation.setText(idResourceText);
					RelativeLayout pRootView = (RelativeLayout)m_Document.findViewById(R.id.main_layout);
					RelativeLayout.LayoutParams pLayoutParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

					int iWidth = pRootView.getWidth();
					int iHeight = pRootView.getHeight();

					int iX = X;
					int iY = Y;
					int iR = X + m_iButtonSize;
					int iB = Y + m_iButtonSize;
					if(iB > iHeight)
						iY = iB - (m_iButtonSize * 2);
					if(iR > iWidth)
						pLayoutParams.leftMargin = iX - (m_iButtonSize * 3);
					else
						pLayoutParams.leftMargin = iX + m_iButtonSize;
					pLayoutParams.topMargin = iY - m_iOffset;
					pRootView.addView(m_Explanation, pLayoutParams);
				}
			}
		);
	}

	/**
	 * No edge test here: the field always goes one size right of X and m_iOffset below Y.
	 */
	private void PlaceDescription(final String text, final int X, final int Y)
	{
		m_Document.runOnUiThread(
			new Runnable()
			{
				@Override
				public void run()
				{
					// An empty description clears the field text and shows a hint
					// instead.
					m_Description.setText(text);
					if(text.isEmpty())
						m_Description.setHint("Add a message here...");
					RelativeLayout pRootView = (RelativeLayout)m_Document.findViewById(R.id.main_layout);
					RelativeLayout.LayoutParams pLayoutParams = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					pLayoutParams.leftMargin = X + m_iButtonSize;
					pLayoutParams.topMargin = Y + m_iOffset;
					pRootView.addView(m_Description, pLayoutParams);
				}
			}
		);
	}

	/**
	 * Posted to the UI thread because the marker listener and StartPLaying call it from non-UI
	 * threads.
	 */
	private void EnableDescription(final boolean bEnabled)
	{
		m_Document.runOnUiThread(
			new Runnable()
			{
				@Override
				public void run()
				{
					m_Description.setEnabled(bEnabled);
				}
			}
		);
	}

	public static boolean RecordVoiceNote(int X, int Y)
	{
		CFxVoiceNoteRecorder pRecorder = CFxApplication.GetApplication().GetActiveDocument().GetVoiceNoteRecorder();
		pRecorder.m_bCanceled = false;
		// The flag is set before StartRecord so IsRunning already holds while StartRecord is
		// blocked on the permission request; it is cleared again on failure.
		pRecorder.m_iRunning |= 0x1;

		boolean bStarted = pRecorder.StartRecord(X, Y);
		if(!bStarted)
			pRecorder.m_iRunning &= ~0x1;
		return bStarted;
	}

	/**
	 * Stops the recording and clears flag 0x1. A cancelled run returns one byte whose value is
	 * 0xFF, because write(int) keeps only the low 8 bits of -1.
	 */
	public static byte[] GetVoiceNoteAudioData()
	{
		CFxVoiceNoteRecorder pRecorder = CFxApplication.GetApplication().GetActiveDocument().GetVoiceNoteRecorder();
		pRecorder.StopRecord();

		pRecorder.m_iRunning &= ~0x1;

		if (pRecorder.m_bCanceled)
		{
			pRecorder.m_RecordBuffer = new ByteArrayOutputStream();
			pRecorder.m_RecordBuffer.write(-1);
		}
		return pRecorder.m_RecordBuffer.toByteArray();
	}
	
	public static void PlayVoiceNote(byte[] audioData, String description, int X, int Y)
	{
		CFxVoiceNoteRecorder pRecorder = CFxApplication.GetApplication().GetActiveDocument().GetVoiceNoteRecorder();
		pRecorder.m_bCanceled = false;
		pRecorder.m_iRunning |= 0x2;

		pRecorder.PlayRecord(audioData, description, X, Y);
	}
	
	/**
	 * Clears the playback flag and tears down the controls, returning the text typed into the
	 * description.
	 */
	public static String FinishPlaying()
	{
		CFxVoiceNoteRecorder pRecorder = CFxApplication.GetApplication().GetActiveDocument().GetVoiceNoteRecorder();

		pRecorder.m_iRunning &= ~0x2;
		
		return pRecorder.StopVoiceRecord();
	}
	
	/**
	 * Ends the message loop with result -5005.
	 */
	public static void StopVoiceNote()
	{
		CFxMessageLoop pMessageLoop = CFxApplication.GetApplication().GetMessageLoop();
		CFxApplication.GetApplication().GetUserIO().SetResult(-5005);
		pMessageLoop.Exit();
	}
	
	private String StopVoiceRecord()
	{
		StopPlaying();
		RemoveView(m_StopButton);
		RemoveView(m_PlayButton);
		RemoveView(m_Explanation);
		RemoveView(m_Description);
		InputMethodManager inputManager = (InputMethodManager)CFxApplication.GetApplication().getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the soft keyboard that the description field may have opened.
		inputManager.hideSoftInputFromWindow(m_Description.getWindowToken(), 0);
		CharSequence cSequence = m_Description.getText();
		StringBuilder cStringBuilder = new StringBuilder(cSequence.length());
        cStringBuilder.append(cSequence);
		cStringBuilder.toString();
		// The editable text is copied into a plain String before being returned.
		return cStringBuilder.toString();
	}
	
	private void RemoveView(final View view)
	{
		m_Document.runOnUiThread(
				new Runnable()
				{
					@Override
					public void run()
					{
						RelativeLayout pRootView = (RelativeLayout)m_Document.findViewById(R.id.main_layout);
						pRootView.removeView(view);
					}
				}
			);
	}

	public boolean IsRunning()
	{
		return m_iRunning != 0;
	}

	/**
	 * Recording takes priority: it is ended as if the record button had been released. Otherwise,
	 * if playback is open, the message loop is ended with the playback stop result.
	 */
	public void Stop()
	{
		m_bCanceled = true;
		if((m_iRunning & 0x1) != 0)
			m_RecordButton.OnReleased();
		else if((m_iRunning & 0x2) != 0)
			CFxVoiceNoteRecorder.StopVoiceNote();
	}

	/**
	 * Forwards touch-down to OnPressed, touch-up to OnReleased and clicks to OnClicked; subclasses
	 * override only the hooks they need.
	 */
	class CFxInplaceControl extends ImageButton implements View.OnClickListener, View.OnTouchListener 
	{
		public CFxInplaceControl(Context pContext)
		{
			super(pContext);
			this.setBackgroundResource(R.drawable.inplace_button_shape);
			this.setOnClickListener(this);
			this.setOnTouchListener(this);
		}

		@Override
		public void onClick(View v)
		{
			OnClicked();
		}

		@Override
		public boolean onTouch(View v, MotionEvent event)
		{
			if(event.getAction() == MotionEvent.ACTION_DOWN)
				OnPressed();
			else if (event.getAction() == MotionEvent.ACTION_UP)
				OnReleased();
			// Returning false leaves the event unconsumed, so the click listener still fires after
			// a touch.
			return false;
		}

		public void OnReleased()
		{
			
		};
		
		public void OnPressed()
		{
			
		};
		
		public void OnClicked()
		{
			
		}
	}
}

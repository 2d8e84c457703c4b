/*
 * Shows a modal voice note dialog that records microphone audio into memory, plays it back and
 * edits a text label, then hands the result to CFxUserIO. Recording and playback each run on their
 * own worker thread, controlled by volatile flags that the UI thread clears. Stopping clears the
 * flag and joins the thread before the audio object is released. The OK and Exit buttons set a
 * result code on CFxUserIO, dismiss the dialog, which triggers cleanUp, and resume the application
 * message loop that CFxUserIO's voice note methods wait on.
 */
package com.pelvaria.ares;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class CFxVoiceNoteDialog extends DialogFragment implements
        DialogInterface.OnClickListener
{
	
	private AudioTrack mPlayer = null;
	/**
	 * Written by the playing thread when its write returns and by the UI thread, hence volatile.
	 */
	private volatile boolean isPlaying = false;	
	private Thread mPlayingThread = null;
	
	
	
	private AudioRecord mRecorder = null;    
	private Thread mRecordingThread = null;
	/**
	 * Polled by the recording thread's loop; clearing it ends the loop.
	 */
	private volatile boolean isRecording = false;
	

	private static final String LOG_TAG = "CFxVoiceNoteActivity";
	private static final int RECORDER_SAMPLERATE = 8000;
	private static final int RECORDER_CHANNELS = 1;
	private static final int RECORDER_AUDIO_ENCODING = 2;
	private static final int PLAYER_CHANNELS = 4;
	
	/**
	 * AudioRecord gets a buffer of 1024 * 2 = 2048 bytes, while each read takes at most 1024
	 * bytes.
	 */
	private int BufferElements2Rec = 1024; 
	private int BytesPerElement = 2;
	
    /**
     * Either preset by setByteVoicedata or filled by the recording thread; readVoiceData loads the
     * file only while this is null.
     */
    private byte[] voiceData = null;
    /**
     * Read by readVoiceData and deleted by cleanUp.
     */
    private static final String VOICE_FILE = Environment.getExternalStorageDirectory()
			+ File.separator + "temp.pcm";
    private String sVoicenoteText;
    
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		super.onCreateDialog(savedInstanceState);
		
		CFxDocumentActivity doc = CFxApplication
				.GetApplication().GetActiveDocument();
		
		AlertDialog dialog = new AlertDialog.Builder(doc).create();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setTitle("Voicenote");
		
		LayoutInflater inflater = LayoutInflater.from(CFxApplication.GetApplication().getApplicationContext());
		View view = inflater.inflate(R.layout.voice_note, null);
		dialog.setView(view);
		
		dialog.setButton(DialogInterface.BUTTON_POSITIVE,"OK",this);
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE,"Exit",this);
		 
		final Button btnPlay = (Button) view.findViewById(R.id.btnPlay);
		btnPlay.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Receives whether a track is held: false starts playback, true stops and releases
				// it. The label reflects the state after the call.
				onPlay(mPlayer != null);

				if (isPlaying)
					btnPlay.setText(R.string.stop);
				else
					btnPlay.setText(R.string.play);
			}
		});
		final Button btnRecord = (Button) view.findViewById(R.id.btnRecord);
		btnRecord.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Receives the current flag: false starts recording, true stops it; the label then
				// shows the new state.
				onRecord(isRecording);

				if (isRecording)
					btnRecord.setText(R.string.stop);
				else
					btnRecord.setText(R.string.record);
			}
		});
		 
		EditText voicenoteText = (EditText)view.findViewById(R.id.txtVoicenoteText); 
		voicenoteText.setText(sVoicenoteText);
				
		return dialog;
	}
	
	private void onPlay(boolean start) {
		if (!start) {
			startPlaying();
		} else {
			stopPlaying();
		}
	}

	/**
	 * The flag is set before the thread starts, and the thread checks it under the instance lock
	 * before play. A stopPlaying that runs first therefore keeps play from being called on a
	 * stopped track.
	 */
	private void startPlaying() {
		isPlaying = true;
		readVoiceData();
		int bufferSize = AudioTrack.getMinBufferSize(RECORDER_SAMPLERATE,
				PLAYER_CHANNELS, RECORDER_AUDIO_ENCODING);

		mPlayer = new AudioTrack(AudioManager.STREAM_MUSIC,
				RECORDER_SAMPLERATE, PLAYER_CHANNELS, RECORDER_AUDIO_ENCODING,
				bufferSize, AudioTrack.MODE_STREAM);

		if (mPlayer != null && voiceData != null) {
			mPlayingThread = new Thread(new Runnable() {
				public void run() {
					synchronized (CFxVoiceNoteDialog.this) {
						if (!isPlaying)
							return;
						mPlayer.play();
					}
					// The write runs outside the lock so stopPlaying can take the lock and stop
					// the track meanwhile.
					mPlayer.write(voiceData, 0, voiceData.length);
					isPlaying = false;
				}
			}, "AudioTrack Thread");
			mPlayingThread.start();
		} else {
			Log.d("TCAudio", "audio track is not initialised ");
		}
	}

	private void stopPlaying() {
		if (mPlayer != null) {
			synchronized (this) {
				isPlaying = false;
				if (mPlayer.getState() == AudioTrack.STATE_INITIALIZED)
					mPlayer.stop();
			}
			// The track is released only after the join, so the playing thread no longer uses it.
			joinThread(mPlayingThread);
			mPlayer.release();
			mPlayer = null;
			mPlayingThread = null;
		}
	}

	private void onRecord(boolean start) {
		if (!start) {
			startRecording();
		} else {
			stopRecording();
		}
	}
	
	
	/**
	 * isRecording is set before the thread starts, so its loop sees it true.
	 */
	private void startRecording() {   

		mRecorder = new AudioRecord(MediaRecorder.AudioSource.MIC,
				RECORDER_SAMPLERATE, RECORDER_CHANNELS,
				RECORDER_AUDIO_ENCODING, BufferElements2Rec * BytesPerElement);
		
		mRecorder.startRecording();
		isRecording = true;

		mRecordingThread = new Thread(new Runnable() {

			@Override
			public void run() {
				writeAudioDataToFile();
			}
		}, "AudioRecorder Thread");

		mRecordingThread.start(); 
    } 
	
	//convert short to byte
	private byte[] short2byte(short[] sData) {
		int shortArrsize = sData.length;
		byte[] bytes = new byte[shortArrsize * 2];

		for (int i = 0; i < shortArrsize; i++) {
			bytes[i * 2] = (byte) (sData[i] & 0x00FF);
			bytes[(i * 2) + 1] = (byte) (sData[i] >> 8);
			sData[i] = 0;
		}
		return bytes;

	}

	// Collects recorded audio in memory until recording stops
	private void writeAudioDataToFile() {
		byte[] data = new byte[BufferElements2Rec];

		ByteArrayOutputStream outStream = new ByteArrayOutputStream();

		while (isRecording) {
			// read returns the byte count or a negative error code; only positive counts are
			// appended.
			int read = mRecorder.read(data, 0, BufferElements2Rec);	
			if (read > 0)
				outStream.write(data, 0, read);
		}

		try {
			// Replaces voiceData with the whole capture when the loop ends; stopRecording joins
			// this thread, so the array is set before it returns.
			voiceData = outStream.toByteArray();
			outStream.close();
		} catch (IOException e) {
			Log.e(LOG_TAG, e.getMessage());
		}
	}
	
	private void stopRecording() { 

		if (mRecorder != null) {
			isRecording = false;
			// The join comes before stop so the last read finishes on a live recorder.
			joinThread(mRecordingThread);
			mRecorder.stop();
			mRecorder.release();
			mRecorder = null;
			mRecordingThread = null;
		}

		readVoiceData();
		
	}

	/**
	 * Runs from both onPause and onDismiss. Fields are nulled so a second call finds nothing to
	 * release, and the temporary file is deleted.
	 */
	private void cleanUp() {
		if (mRecorder != null) {
			isRecording = false;
			joinThread(mRecordingThread);
			mRecorder.release();

		}
		mRecorder = null;
		mRecordingThread = null;

		if (mPlayer != null) {
			synchronized (this) {
				isPlaying = false;
				if (mPlayer.getState() == AudioTrack.STATE_INITIALIZED)
					mPlayer.stop();
			}
			joinThread(mPlayingThread);
			mPlayer.release();

		}
		mPlayer = null;
		mPlayingThread = null;

		new File(VOICE_FILE).delete(); 
	}
	
	/**
	 * On interruption the interrupt flag is restored, and the thread may still be running.
	 */
	private void joinThread(Thread t) {
		if (t == null)
			return;
		try {
			t.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		cleanUp();
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		cleanUp();
	}

	public byte[] getByteVoicedata() {
		return voiceData;
	}

	public void setByteVoicedata(byte[] byteVoicedata) {
		this.voiceData = byteVoicedata;
	}


	/**
	 * Loads VOICE_FILE only when no data is held. A missing file has length 0, so voiceData
	 * becomes an empty array and the failed open is logged.
	 */
	protected void readVoiceData() {
		
		if (null != voiceData)
			return;
		
		File file = new File(VOICE_FILE);
		voiceData = new byte[(int) file.length()];
		FileInputStream fis;
		try {
			fis = new FileInputStream(file);
			try {
				fis.read(voiceData);
				fis.close(); 
			} catch (FileNotFoundException e) {
				Log.e(LOG_TAG, e.getMessage());
			}
		} catch (IOException e) {
			Log.e(LOG_TAG, e.getMessage());
		}
		
		
	}

	/**
	 * OK ends any running recording first so voiceData is complete, sets 5100 and reads the text
	 * while the view still exists; Exit sets -5002. Dismissing runs cleanUp through onDismiss, and
	 * Resume releases the thread waiting in CFxUserIO.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		CFxUserIO io = CFxApplication.GetApplication().GetUserIO();
		
		if(which == DialogInterface.BUTTON_POSITIVE)
		{
			if (isRecording)
				stopRecording();
			readVoiceData();
			io.SetResult(5100);
			sVoicenoteText = ((EditText)((Dialog) dialog).findViewById(R.id.txtVoicenoteText)).getText().toString();			
		}
		else if(which == DialogInterface.BUTTON_NEGATIVE)
		{
			 io.SetResult(-5002);
		}

		
		dismiss();
		CFxApplication.GetApplication().GetMessageLoop().Resume();	
	}

	/**
	 * Must be called before onCreateDialog, which copies the text into the edit field.
	 */
	public void setVoicenoteText(String text) {
		sVoicenoteText = text;
		
	}

	public String getVoicenoteText() {
		return sVoicenoteText;
	}
}

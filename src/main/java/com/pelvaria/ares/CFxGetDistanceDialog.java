/*
 * Shows a modal dialog that connects to a Bluetooth device by address, sends a measurement request
 * when its positive button is pressed and shows the reply in a read-only text field.
 * onCreateDialog builds the dialog and starts a thread that opens an RFCOMM socket; the button
 * handler then writes a request and starts a reader thread. Both threads post their status text
 * through mHandler, so only the handler's thread touches the text field. The reader parses a reply
 * into a distance with ConvertResult, then sends a second command and reads one more line before
 * it ends. The device address survives recreation through the saved instance state.
 */
package com.pelvaria.ares;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class CFxGetDistanceDialog extends DialogFragment implements DialogInterface.OnClickListener
{
	private static String TAG = "CFxGetDistanceDialog";
	private EditText m_editText;
	private BluetoothSocket m_btSocket = null;
	private String m_sDeviceAddress;
	/**
	 * Last parsed distance, set by the reader thread only when ConvertResult returns zero or more.
	 */
	private double m_dResult;
	// the thread that reads the current reply; a new measurement waits until it is done
	private Thread m_Reader;
	
	/**
	 * Created in the constructor, so it delivers on the constructing thread's looper;
	 * handleMessage writes msg.obj into m_editText, so each message must carry a String and
	 * m_editText must already be set.
	 */
	private final Handler mHandler;

	/** for the system, which recreates the dialog; the address comes back from the saved state */
	public CFxGetDistanceDialog()
	{
		this(null);
	}

	public CFxGetDistanceDialog(String deviceAddress)
	{
		super();
		m_sDeviceAddress = deviceAddress;
		mHandler = new Handler()
		{
			@Override
			public void handleMessage(Message msg)
			{
				String string = (String) msg.obj;
				m_editText.setText(string);
			}
		};
	}
	
	public static CFxGetDistanceDialog newInstance(String deviceAddress)
	{
		return new CFxGetDistanceDialog(deviceAddress);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		super.onCreateDialog(savedInstanceState);
		// Restores the address when the system recreates the fragment through the no-argument
		// constructor, which leaves it null.
		if (savedInstanceState != null)
			m_sDeviceAddress = savedInstanceState.getString("deviceAddress");

		CFxDocumentActivity owner = CFxApplication.GetApplication().GetActiveDocument();

		final AlertDialog dialog = new AlertDialog.Builder(owner).create();
		dialog.setCancelable(false);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setTitle("Get Distance");
		// The button is created with no listener; onShow replaces its click handler, so pressing
		// it keeps the dialog open for further measurements.
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, "Get Distance", (DialogInterface.OnClickListener) null);

		dialog.setOnShowListener(new DialogInterface.OnShowListener()
		{
			@Override
			public void onShow(DialogInterface dialogInterface)
			{
				Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
				positiveButton.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(View view)
					{
						// Ignores presses while a reply is still being read, so two reader threads
						// never share the input stream.
						if (m_Reader != null && m_Reader.isAlive())
							return;
						// Request bytes: the letter g followed by carriage return and line feed.
						byte command[] = {'g', 0x0D, 0x0A}; 
						String commandString = new String(command);
						WriteBluetoothData(commandString);
						// Write first, then start the reader; both return at once unless the
						// socket is connected to a device whose name holds the expected marker.
						ReadBluetoothData();
					}
				});
			}
		});

		// Exit runs onClick below, which closes the socket; the dialog itself is dismissed by the
		// default button handling.
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Exit", this);

		EditText editText = new EditText(owner);
		editText.setFocusable(false);
		editText.setClickable(false);
		dialog.setView(editText);
		m_editText = editText;

		// Connects on its own thread, as the connect blocks until the device answers. It must start
		// after m_editText is set, because the status is written into it.
		new Thread()
		{
			public void run()
			{
				connectToDevice();
			}
		}.start();
		
		return dialog;
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Pairs with the read in onCreateDialog under the same "deviceAddress" key.
		outState.putString("deviceAddress", m_sDeviceAddress);
	}

	@Override
	public void onClick(DialogInterface dialogInterface, int whichButton)
	{
		switch (whichButton)
		{
			case DialogInterface.BUTTON_POSITIVE:
				break;
			case DialogInterface.BUTTON_NEGATIVE:
				disconnectFromDevice();
				break;
			default:
				break;
		}
	}
	
	/**
	 * Closing the socket also makes a read blocked in the reader thread fail with IOException,
	 * which ends that thread.
	 */
	private void disconnectFromDevice()
	{
		if (m_btSocket != null)
			try
			{
				m_btSocket.close();
			}
			catch (IOException e)
			{
				;
			}
	}
	
	/**
	 * Runs on the background thread started by onCreateDialog; each outcome reaches the text field
	 * only as a message.
	 */
	private void connectToDevice()
	{
		BluetoothDevice m_device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(m_sDeviceAddress);

		try
		{
			// Creates an RFCOMM socket for a fixed service record UUID; no connection is made
			// until connect() below.
			m_btSocket = m_device.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB"));
		}
		catch (Exception e1)
		{
			mHandler.sendMessage(mHandler.obtainMessage(0, "No connection was made! Exception: " + e1.getMessage()));
			dismiss();
		}
		try
		{
			// The null check covers a failed socket creation above, after which execution falls
			// through to here.
			if (m_btSocket != null)
				m_btSocket.connect();
		}
		catch (IOException e)
		{
			mHandler.sendMessage(mHandler.obtainMessage(0, "No connection was made! Exception: " + e.getMessage()));
			try
			{
				m_btSocket.close();
			}
			catch (IOException e2)
			{
				;
			}
			// Returns after a failed connect so the success message is not posted.
			return;
		}
		if (m_btSocket != null)
		{
			String info = m_btSocket.toString();
			mHandler.sendMessage(mHandler.obtainMessage(0, "connection established"));
		}
		return;
	}
	
	private void WriteBluetoothData(String command)
	{
		// Drops the command without notice when the socket is missing, not connected, or the
		// remote name lacks the marker.
		if (m_btSocket == null || !m_btSocket.isConnected() || !m_btSocket.getRemoteDevice().getName().contains("DISTO"))
			return;
		
		OutputStream outputStream;
		try
		{
			outputStream = m_btSocket.getOutputStream();
		}
		catch (IOException e)
		{
			return;
		}
		
		byte[] buffer = command.getBytes();
		try
		{
			outputStream.write(buffer);
			outputStream.flush();
		}
		catch (IOException e)
		{
			;
		}
	}
	
	private void ReadBluetoothData()
	{
		if (m_btSocket == null || !m_btSocket.isConnected() || !m_btSocket.getRemoteDevice().getName().contains("DISTO"))
			return;
		
		final InputStream inpStream;
		try
		{
			inpStream = m_btSocket.getInputStream();
		}
		catch (IOException e)
		{
			return;
		}
		
		// Each read takes at most 1024 bytes into the buffer; the builder collects the chunks of
		// one reply.
		m_Reader = new Thread()
		{
			int bytes;
			final int buffsize = 1024 * 100;
			byte[] buffer = new byte[buffsize];
			StringBuilder builder = new StringBuilder();

			public void run()
			{
				try
				{
					// Loops until the collected text ends with CR LF, so a reply split across
					// reads is joined; a negative count means the stream ended and leads to the
					// catch.
					while(true)
					{
						bytes = inpStream.read(buffer, 0, 1024);
						if (bytes < 0)
							throw new IOException("end of stream");
						String read = new String(buffer, 0, bytes);
						builder.append(read);
						String value = builder.toString();
						if (value.endsWith("\r\n"))
						{
							break;
						}
					}
					
					String sValue = "";
					String data = builder.toString();
					// Replies starting with @ or E are shown as received; anything else is parsed,
					// and a negative result is shown as its error code instead of a value.
					if (!data.startsWith("@") && !data.startsWith("E"))
					{
						double distance = ConvertResult(data);
						if (distance < 0)
							sValue = "Invalid Result Format. Code = " + distance;
						else
						{
							m_dResult = distance;
							sValue = String.valueOf(m_dResult);
						}
					}
					else
					{
						sValue = builder.toString();
					}
					
					mHandler.sendMessage(mHandler.obtainMessage(0, sValue));
					builder.delete(0, builder.length());
					// A second command follows each result; its one-line reply is read and dropped
					// here, so it does not end up in the next measurement's text.
					WriteBluetoothData("cr\r\n");
					String tmpBuilder = "";
					while (true)
					{
						bytes = inpStream.read(buffer, 0, 1024);
						if (bytes < 0)
							throw new IOException("end of stream");
						String read = new String(buffer, 0, bytes);
						tmpBuilder += read;
						String value = tmpBuilder;
						if (value.endsWith("\r\n"))
						{
							break;
						}
					}
				}
				catch (IOException e)
				{
					// On a read failure or a closed socket nothing is posted, so the text field
					// keeps its last message.
					builder.delete(0, builder.length());
					Log.e(TAG, "error reading bluetooth input stream", e);
				}
			}
		};
		m_Reader.start();
	}
	
	/**
	 * Returns the parsed number scaled by a unit code, or a negative code: -1 for an empty string,
	 * -2 when the marker is absent, -4 for any parse error.
	 */
	private double ConvertResult(String sDataString)
	{
		try
		{
			if (sDataString.isEmpty())
			{
				Log.d(TAG , "empty string in result");
				return -1;
			}
			
			String resstr = " 51..";
			int resultIndex = sDataString.lastIndexOf(resstr);
			// The reply is cut just before the last occurrence of the marker; the number is read
			// from index 7 of what is left and the unit code is the character at index 5, e.g.
			// "xxxxx0x12345" gives 12345 / 1000 = 12.345.
			if (resultIndex < 0)
			{
				Log.d(TAG , "\" 51\" code not found in result");
				return -2;
			}

			String result = sDataString.substring(0, resultIndex);

			int cutlength = 7;
			int length = result.length();
			String distance = result.substring(cutlength);
			double value = Double.parseDouble(distance);
			
			char unitype = result.charAt(5);
			// Code '0' divides by 1000, '5' by 100 and '6' by 10000; any other code leaves the
			// number as parsed.
			switch (unitype)
			{
			case '0':
				value /= 1000;
				break;
			case '5':
				value /= 100;
				break;
			case '6':
				value /= 10000;
				break;
			}
			// A negative parsed number comes back unchanged and the caller then treats it as an
			// error code.
			return value;
		}
		catch(Exception e)
		{
			Log.e(TAG , "result parsing error", e);
		}
		return -4;
	}
}

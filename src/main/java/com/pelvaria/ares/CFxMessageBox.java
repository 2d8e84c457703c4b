/*
 * Shows a message box from a non-UI thread and blocks that thread until the user answers.
 * MessageBox and ChoiceMessageBox pack their arguments into a Bundle, post the show call to the
 * active document's UI thread, then suspend the application's current message loop. onClick stores
 * the chosen result in the shared static m_iResult and resumes the loop, so the blocked caller
 * reads it and returns. onCreateDialog decodes the type word into an icon and a button set and
 * records which result each button yields; CFxChoiceDialog reuses that mapping but labels the
 * buttons with caller-supplied text.
 */
package com.pelvaria.ares;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.FragmentTransaction;
import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Log;

import java.util.TreeMap;

// Modal message box shown as a dialog fragment; the calling message loop is suspended until a button is pressed
public class CFxMessageBox extends DialogFragment implements DialogInterface.OnClickListener
{
	protected String m_sTitle, m_sMessage;
	/**
	 * Maps an AlertDialog button constant (positive, negative or neutral) to the ID* result it
	 * yields; rebuilt by each onCreateDialog call and read by onClick.
	 */
	private TreeMap<Integer, Integer> m_Results;
	private int m_iType;
	/**
	 * Static, so one value is shared by all boxes; the static methods read it through box after
	 * Suspend returns, and onCreateDialog seeds it with a per-type default before any click.
	 */
	protected static int m_iResult;

	/**
	 * Type word layout: the low four bits pick the button set, bits 4 to 7 pick the icon, and the
	 * modal flags lie above both masks, so onCreateDialog ignores them.
	 */
	public static final int 
		MBModalSystem = 4096,
		MBModalTask = 8192,
		MBButtonOk = 0,
		MBButtonOkCancel = 1,
		MBButtonAbortRetryIgnore = 2,
		MBButtonYesNoCancel = 3,
		MBButtonYesNo = 4,
		MBButtonRetryCancel = 5,
		MBButtonSaveDiscardCancel = 9,
		MBIconExclamation = 48,
		MBIconAsterisk = 64,
		MBIconStop = 16,
		MBIconQuestion = 32,
		IDCANCEL = 2,
		IDOK = 1,
		IDABORT = 3,
		IDRETRY = 4,
		IDIGNORE = 5,
		IDYES = 6,
		IDNO = 7;

	private static final String LOG_TAG = "CFxMessageBox";

	/**
	 * With allowStateLoss the commit does not throw when the activity state is already saved;
	 * returns the commit's transaction identifier.
	 */
	public int show(FragmentTransaction fragmentTransaction, String tag, boolean allowStateLoss)
	{
		fragmentTransaction.add(this, tag);
		int result;
		if(allowStateLoss)
			result = fragmentTransaction.commitAllowingStateLoss();
		else
			result = fragmentTransaction.commit();
		return result;
	}

	@Override
	public int show(FragmentTransaction fragmentTransaction, String tag)
	{
		return show(fragmentTransaction, tag, false);
	}

	public static int MessageBox(final String sTitle, final String sMessage, final int iType)
	{
		Log.i(LOG_TAG, "MessageBox title:   \""+sTitle+"\"");
		Log.i(LOG_TAG, "MessageBox message: \""+sMessage+"\"");

		// Without an active document there is no UI thread to show the dialog on, so the call
		// returns 0, which matches no ID* value.
		final CFxDocumentActivity document = CFxApplication.GetApplication().GetActiveDocument();
		if(document == null) return 0;

		Bundle args = new Bundle();
		args.putString("title", sTitle);
		args.putString("message", sMessage);
		args.putInt("type", iType);

		final CFxMessageBox box = new CFxMessageBox();
		box.setArguments(args);
		// The dialog must be shown on the UI thread, while this method runs on the thread whose
		// message loop is suspended below.
		document.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					// show(FragmentManager, String) commits without allowing state loss, so it
					// throws IllegalStateException once the activity has saved its state.
					box.show(document.getFragmentManager(), "Dialog");
				}
				catch(IllegalStateException e)
				{
					Log.e(LOG_TAG, "cannot properly handle unexpected IllegalStateException: " + e.getMessage());
					// No button will ever be clicked here, so this branch sets the result and
					// calls Resume itself to release the caller.
					box.m_iResult = IDCANCEL;
					CFxApplication.GetApplication().GetMessageLoop().Resume();
				}
			}
		});

		// Blocks here until onClick, onCancel or the catch above calls Resume.
		CFxApplication.GetApplication().GetMessageLoop().Suspend();
		Log.i(LOG_TAG, "MessageBox done");
		return (box.m_iResult);
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		super.onCreateDialog(savedInstanceState);
		
		Bundle sis = getArguments();
		if(sis != null)
		{
			m_sTitle = sis.getString("title");
			m_sMessage = sis.getString("message");
			m_iType = sis.getInt("type");
		}

		Activity parent = CFxApplication.GetApplication().GetActiveDocument();
		if(parent == null)
			parent = CFxApplication.GetApplication().GetBrowser();

		AlertDialog alert = new AlertDialog.Builder(parent).create();
		// Back key and outside touches cannot dismiss the dialog, so a button click is the normal
		// way out.
		alert.setCancelable(false);
		alert.setCanceledOnTouchOutside(false);
		alert.setTitle(m_sTitle);
		alert.setMessage(m_sMessage);

		// Bits 4 to 7 select the icon: for MBIconQuestion | MBButtonYesNo = 32 | 4 = 36, 36 & 0xF0
		// gives 32 here and 36 & 0x0F gives 4 below. A value matching no case leaves the dialog
		// without an icon.
		switch(m_iType & 0xF0)
		{
			case MBIconStop:
				alert.setIcon(android.R.drawable.ic_delete);
				break;
			case MBIconQuestion:
				alert.setIcon(android.R.drawable.ic_dialog_info);
				break;
			case MBIconExclamation:
				alert.setIcon(android.R.drawable.ic_dialog_info);
				break;
			case MBIconAsterisk:
				alert.setIcon(android.R.drawable.ic_dialog_info);
				break;
		}
		
		m_Results = new TreeMap<>();

		// Each case registers this as the button listener, records each button's result and sets
		// the default kept if no click changes it; any other low nibble adds no buttons.
		switch(m_iType & 0x0F)
		{
			case MBButtonOk:
				alert.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.ok), this);
				m_Results.put(DialogInterface.BUTTON_POSITIVE, IDOK);
				m_iResult = IDOK;
				break;

			case MBButtonOkCancel:
				alert.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.ok), this);
				alert.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.msgbox_cancel), this);
				m_Results.put(DialogInterface.BUTTON_POSITIVE, IDOK);
				m_Results.put(DialogInterface.BUTTON_NEGATIVE, IDCANCEL);
				m_iResult = IDCANCEL;
				break;

			case MBButtonYesNo:
				alert.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.msgbox_yes), this);
				alert.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.msgbox_no), this);
				m_Results.put(DialogInterface.BUTTON_POSITIVE, IDYES);
				m_Results.put(DialogInterface.BUTTON_NEGATIVE, IDNO);
				m_iResult = IDNO;
				break;

			case MBButtonYesNoCancel:
				alert.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.msgbox_yes), this);
				alert.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.msgbox_no), this);
				alert.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString(R.string.msgbox_cancel), this);
				m_Results.put(DialogInterface.BUTTON_POSITIVE, IDYES);
				m_Results.put(DialogInterface.BUTTON_NEGATIVE, IDNO);
				m_Results.put(DialogInterface.BUTTON_NEUTRAL, IDCANCEL);
				m_iResult = IDCANCEL;
				break;

			case MBButtonAbortRetryIgnore:
				alert.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.msgbox_abort), this);
				alert.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.msgbox_retry), this);
				alert.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString(R.string.msgbox_ignore), this);
				m_Results.put(DialogInterface.BUTTON_POSITIVE, IDABORT);
				m_Results.put(DialogInterface.BUTTON_NEGATIVE, IDRETRY);
				m_Results.put(DialogInterface.BUTTON_NEUTRAL, IDIGNORE);
				m_iResult = IDIGNORE;
				break;

			case MBButtonSaveDiscardCancel:
				alert.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.msgbox_save), this);
				alert.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.msgbox_discard), this);
				alert.setButton(DialogInterface.BUTTON_NEUTRAL, getResources().getString(R.string.msgbox_cancel), this);
				// Save and discard report as IDYES and IDNO, so callers test those IDs.
				m_Results.put(DialogInterface.BUTTON_POSITIVE, IDYES);
				m_Results.put(DialogInterface.BUTTON_NEGATIVE, IDNO);
				m_Results.put(DialogInterface.BUTTON_NEUTRAL, IDCANCEL);
				m_iResult = IDCANCEL;
				break;

			case MBButtonRetryCancel:
				alert.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.msgbox_retry), this);
				alert.setButton(DialogInterface.BUTTON_NEGATIVE, getResources().getString(R.string.msgbox_cancel), this);
				m_Results.put(DialogInterface.BUTTON_POSITIVE, IDRETRY);
				m_Results.put(DialogInterface.BUTTON_NEGATIVE, IDCANCEL);
				m_iResult = IDCANCEL;
				break;
		}
		return alert;
	}

	@Override
	public void onClick(DialogInterface dialog, int which)
	{
		// Translates the pressed button into its ID* result before resuming the caller, which
		// reads m_iResult as soon as Suspend returns.
		m_iResult = m_Results.get(which);
		this.dismiss();
		CFxApplication.GetApplication().GetMessageLoop().Resume();
	}

	@Override
	public void onCancel(DialogInterface dialog)
	{
		super.onCancel(dialog);
		// Resumes without changing m_iResult, so the caller gets the default that onCreateDialog
		// set.
		CFxApplication.GetApplication().GetMessageLoop().Resume();
	}

	/**
	 * Same blocking flow as MessageBox, but the button labels come from the caller and Third may
	 * be null. The low nibble of iType still decides each button's result, e.g.
	 * MBButtonYesNoCancel gives IDYES, IDNO and IDCANCEL.
	 */
	public static int ChoiceMessageBox(final String sTitle, final String sMessage, final int iType, final String First, final String Second, final String Third)
	{
		final CFxDocumentActivity document = CFxApplication.GetApplication().GetActiveDocument();
		if(document == null) return 0;
		final CFxChoiceDialog box = new CFxChoiceDialog();

		Bundle args = new Bundle();
		args.putString("title", sTitle);
		args.putString("message", sMessage);
		args.putString("first", First);
		args.putString("second", Second);
		args.putString("third", Third);
		args.putInt("type", iType);
		box.setArguments(args);

		document.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					box.show(document.getFragmentManager(), "Dialog");
				}
				catch(IllegalStateException e)
				{
					Log.e(LOG_TAG, "cannot properly handle unexpected IllegalStateException: " + e.getMessage());
					box.m_iResult = IDCANCEL;
					CFxApplication.GetApplication().GetMessageLoop().Resume();
				}
			}
		});
		CFxApplication.GetApplication().GetMessageLoop().Suspend();

		return box.m_iResult;
	}

	public static class CFxChoiceDialog extends CFxMessageBox
	{
		private String m_First, m_Second, m_Third;

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState)
		{
			// Called for its side effects: it fills m_Results and the default m_iResult from the
			// type argument; the AlertDialog it builds is discarded.
			super.onCreateDialog(savedInstanceState);
			CFxDocumentActivity parent = CFxApplication.GetApplication().GetActiveDocument();

			Bundle sis = getArguments();
			if(sis != null)
			{
				m_sTitle = sis.getString("title");
				m_sMessage = sis.getString("message");
				m_First = sis.getString("first");
				m_Second = sis.getString("second");
				m_Third = sis.getString("third");
			}

			AlertDialog alert = new AlertDialog.Builder(parent).create();
			alert.setCancelable(false);
			alert.setCanceledOnTouchOutside(false);
			alert.setTitle(m_sTitle);
			alert.setMessage(m_sMessage);
			alert.setButton(DialogInterface.BUTTON_POSITIVE, m_First, this);
			alert.setButton(DialogInterface.BUTTON_NEGATIVE, m_Second, this);
			// A null third label leaves the neutral button out.
			if(m_Third != null)
				alert.setButton(DialogInterface.BUTTON_NEUTRAL, m_Third, this);

			return alert;
		}
	}
}

/*
 * DialogFragment that shows the app name, an about message and the version. onCreateDialog calls
 * onUpdateDialog, which inflates and fills the view and builds the AlertDialog only when each is
 * still null. Later calls reuse both.
 */
package com.pelvaria.ares;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

public class CFxDlgAbout extends DialogFragment
{
	private AlertDialog m_Dialog;
	private View m_View;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		onUpdateDialog();
		return m_Dialog;
	}

	public void onUpdateDialog()
	{
		if(m_View == null)
		{
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			m_View = inflater.inflate(R.layout.about, null, false);

			TextView tvMessage = (TextView) m_View.findViewById(R.id.dlg_about_message);
			TextView tvVersion = (TextView) m_View.findViewById(R.id.dlg_about_version);
			// Template whose first placeholder takes versionName and second takes versionCode. If
			// the package lookup fails, the placeholders stay unformatted in the shown text.
			String oVersion = getString(R.string.about_version_title) + " - " + "%1$s" + " (%2$s)";
			try
			{
				PackageInfo pi = CFxApplication.GetApplication().getPackageManager().getPackageInfo(CFxApplication.GetApplication().GetPackageName(), 0);
				oVersion = String.format(oVersion, pi.versionName, pi.versionCode);
			}
			catch(PackageManager.NameNotFoundException e)
			{
				e.printStackTrace();
			}
			// Part one is formatted with the app name; parts two and three are appended unchanged.
			String oMessage = String.format(getResources().getString(R.string.about_message_part1), getResources().getString(R.string.app_name));
			oMessage += getResources().getString(R.string.about_message_part2);
			oMessage += getResources().getString(R.string.about_message_part3);

			// Drops one space after each newline, e.g. "a\n b" becomes "a\nb".
			oMessage = oMessage.replaceAll("\n ", "\n");

			tvMessage.setText(oMessage);
			tvVersion.setText(oVersion);
		}

		// Built once, so repeat calls neither rebuild the dialog nor reset its title.
		if (m_Dialog == null)
		{
			m_Dialog = new AlertDialog.Builder(getActivity())
					.setView(m_View)
					.create();

			m_Dialog.setTitle(R.string.app_name);
		}
	}
}

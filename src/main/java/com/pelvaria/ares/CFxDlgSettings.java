package com.pelvaria.ares;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.Spinner;

import com.pelvaria.swig.CFxPreferencesTouch;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's settings, shown from the file browser's settings button. They are the touch
 * preferences of the core that the app reads: the quick tour on startup, data collection, the
 * width inserted images are scaled to (-1 keeps the original) and whether the image size is
 * asked for on insert. OK stores the choices; Cancel leaves everything as it was.
 */
public class CFxDlgSettings extends DialogFragment
{
	/**
	 * Image widths offered, in pixels; -1 is the original size.
	 */
	private static final int[] s_ImageResolutions = {-1, 640, 800, 1024, 1280, 1600, 2048};

	private AlertDialog m_Dialog;
	private View m_View;
	private CheckBox m_Quicktour;
	private CheckBox m_CollectData;
	private Spinner m_ImageResolution;
	private CheckBox m_SelectImageSize;
	private List<Integer> m_Resolutions;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState)
	{
		onUpdateDialog();
		return m_Dialog;
	}

	/**
	 * Builds the view and the dialog only once; later calls reuse both.
	 */
	public void onUpdateDialog()
	{
		final CFxPreferencesTouch touch = CFxApplication.GetApplication().GetPreferences().Touch();

		if (m_View == null)
		{
			LayoutInflater inflater = LayoutInflater.from(getActivity());
			m_View = inflater.inflate(R.layout.dlg_settings, null, false);

			m_Quicktour = (CheckBox) m_View.findViewById(R.id.settings_quicktour);
			m_CollectData = (CheckBox) m_View.findViewById(R.id.settings_collect_data);
			m_ImageResolution = (Spinner) m_View.findViewById(R.id.settings_image_resolution);
			m_SelectImageSize = (CheckBox) m_View.findViewById(R.id.settings_select_image_size);

			// The quick tour setting only matters where the quick tour exists.
			if (getResources().getInteger(R.integer.feature_quicktour) == 0)
				m_Quicktour.setVisibility(View.GONE);
			m_Quicktour.setChecked(touch.GetShowQuicktourOnStartup());
			m_CollectData.setChecked(touch.GetCollectData());
			m_SelectImageSize.setChecked(touch.GetSelectImageFileSizeManually());

			// A stored width that is not among the offered ones is offered too, so OK keeps it.
			int iResolution = touch.GetImageResolution();
			m_Resolutions = new ArrayList<Integer>();
			for (int iWidth : s_ImageResolutions)
				m_Resolutions.add(iWidth);
			if (!m_Resolutions.contains(iResolution))
				m_Resolutions.add(iResolution);
			List<String> labels = new ArrayList<String>();
			for (int iWidth : m_Resolutions)
				labels.add(iWidth == -1 ? "Original size" : iWidth + " px");
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_item, labels);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			m_ImageResolution.setAdapter(adapter);
			m_ImageResolution.setSelection(m_Resolutions.indexOf(iResolution));
		}

		if (m_Dialog == null)
		{
			m_Dialog = new AlertDialog.Builder(getActivity())
					.setView(m_View)
					.setNegativeButton(R.string.cancel, null)
					.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(DialogInterface dialog, int which)
						{
							Apply(touch);
						}
					})
					.create();

			m_Dialog.setTitle("Settings");
		}
	}

	private void Apply(CFxPreferencesTouch touch)
	{
		CFxApplication app = CFxApplication.GetApplication();

		touch.SetShowQuicktourOnStartup(m_Quicktour.isChecked());

		boolean bCollectData = m_CollectData.isChecked();
		touch.SetCollectData(bCollectData);
		// The ".LICENSE" copy is what the start reads before the core's preferences exist, and
		// what the Intercom login reads.
		app.getSharedPreferences(app.GetPackageName() + ".LICENSE", Context.MODE_PRIVATE)
				.edit()
				.putBoolean("CollectData", bCollectData)
				.apply();
		app.GetAnalytics().setLocked(!bCollectData);

		touch.SetImageResolution(m_Resolutions.get(m_ImageResolution.getSelectedItemPosition()));
		touch.SetSelectImageFileSizeManually(m_SelectImageSize.isChecked());
	}
}

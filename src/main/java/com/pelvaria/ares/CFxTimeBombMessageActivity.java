/*
 * Time-limit notice whose OK button closes it; a checkbox mirrors the "show_timebomb" flag in the
 * package's ".MAIN" preferences.
 */
package com.pelvaria.ares;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;

public class CFxTimeBombMessageActivity extends Activity
{
	private SharedPreferences m_prefs = null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.first_timebomb_message);

		m_prefs = getSharedPreferences(CFxApplication.GetApplication().GetPackageName() + ".MAIN",
				Context.MODE_PRIVATE);

		Button btnOk = (Button) findViewById(R.id.btnOk);
		btnOk.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				CFxTimeBombMessageActivity.this.finish();
			}
		});

		CheckBox showOnStart = (CheckBox) findViewById(R.id.showOnStart);

		// A missing key reads as true, so the box starts checked on first run.
		showOnStart.setChecked(m_prefs.getBoolean("show_timebomb", true));

		showOnStart.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
		{
			@Override
			public void onCheckedChanged(CompoundButton btn, boolean status)
			{
				// commit writes synchronously on each toggle, so the value persists even if the
				// activity finishes right away.
				m_prefs.edit().putBoolean("show_timebomb", status).commit();
			}
		});
	}
}

/*
 * Expiry screen started by the startup activity when the version has expired; its OK button just
 * closes it.
 */
package com.pelvaria.ares;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class CFxTimeBombExpiredActivity extends Activity
{
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.time_bomb_expired);

		Button btnOk = (Button) findViewById(R.id.btnExpiredOk);
		btnOk.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				CFxTimeBombExpiredActivity.this.finish();
			}
		});
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

}

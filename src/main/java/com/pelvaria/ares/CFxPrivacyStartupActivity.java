package com.pelvaria.ares;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

/**
 * The privacy statement shown at start until its current version (R.integer.eula_version) is
 * accepted. Accept stores that version under ".LICENSE"/"accepted_eula_version" and returns
 * RESULT_OK; Decline (btn_back) or Back returns RESULT_CANCELED, and the start ends.
 */
public class CFxPrivacyStartupActivity extends CFxWebViewActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Button acceptButton = (Button)this.findViewById(R.id.btn_accept);
        acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                SharedPreferences prefs = getSharedPreferences(CFxApplication.GetApplication().GetPackageName() + ".LICENSE",
                        Context.MODE_PRIVATE);
                prefs.edit().putInt("accepted_eula_version", getResources().getInteger(R.integer.eula_version)).commit();
                setResult(RESULT_OK);
                finish();
            }
        });
    }

    @Override
    public int getmContentView()
    {
        return R.layout.privacy_startup;
    }
}

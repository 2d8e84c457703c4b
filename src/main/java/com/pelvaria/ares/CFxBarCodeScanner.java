package com.pelvaria.ares;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

/**
 * Bar code scanner, started for result 13401 by CFxJNIEntryPoint.ScanBarCode. The camera scan is
 * a device: this stand-in lets the code run by taking the scanned text from a text field. OK
 * returns it as the extra "result" with RESULT_OK; Cancel or Back return RESULT_CANCELED.
 */
public class CFxBarCodeScanner extends Activity
{
    private EditText m_Text;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.barcode_scanner);
        // Every finish without OK reports RESULT_CANCELED.
        setResult(Activity.RESULT_CANCELED);

        m_Text = (EditText) findViewById(R.id.barcode_text);

        findViewById(R.id.barcode_ok).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent result = new Intent();
                result.putExtra("result", m_Text.getText().toString());
                setResult(Activity.RESULT_OK, result);
                finish();
            }
        });

        findViewById(R.id.barcode_cancel).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });
    }
}

/*
 * Shows the menu entries of one file list item as a list dialog and passes the chosen index to the
 * item's OnMenuAction. newInstance returns null for items without a menu. onCreateDialog also
 * stores a density factor that the static file name dialog later uses for its padding. Entries
 * containing "PDF" are dimmed and blocked when the license has expired. The name dialog reports
 * the user's choice through CFxOnNewFileNameDialogResult.
 */
package com.pelvaria.filebrowser;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxFileBrowser;
import com.pelvaria.ares.R;
import com.pelvaria.licensing.android.utils.LicensingAndroidUtils;

/**
 *	Dialog for handling file options.
 */
public class CFxFileEditDialog extends DialogFragment implements DialogInterface.OnClickListener 
{
	/**
	 * Screen xdpi divided by 160, e.g. 320 dpi gives 2.0, so 18 becomes 36 px. It keeps 1.0 until
	 * the first onCreateDialog runs.
	 */
	private static float s_dpiFactor = 1.0f;
    CFxFileBrowserItem m_Item;
    public void setBrowserItem(CFxFileBrowserItem item) { m_Item = item; }

    /**
     * Returning null for items without a menu lets the caller skip showing anything.
     */
    public static CFxFileEditDialog newInstance(CFxFileBrowserItem item) 
    {
    	if( item.GetMenu() == null )
    		return null;
        CFxFileEditDialog f = new CFxFileEditDialog();
        f.setBrowserItem(item);
        return f;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        // m_Item is not saved in the bundle, so without an item the fragment stops acting as a
        // dialog and dismisses itself.
        if( m_Item == null )
        {
        	setShowsDialog(false);
        	dismiss();
        	return super.onCreateDialog(savedInstanceState);
        }
        
        final CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
        AlertDialog.Builder builder = new AlertDialog.Builder(browser);
        builder.setTitle(m_Item.GetDisplayName());
		
		s_dpiFactor = browser.getResources().getDisplayMetrics().xdpi / 160.0f;
	
		LayoutInflater inflater = browser.getLayoutInflater();
		View v = inflater.inflate(R.layout.listview, null);
		builder.setView(v);
	        
	    final ListView lv = (ListView) v.findViewById(R.id.listView1);
	        
	    lv.setOnItemClickListener(new AdapterView.OnItemClickListener() 
	    {
	    	@Override
	        public void onItemClick(AdapterView<?> parent, View itemView, int position, long id)
	    	{
				TextView tv = (TextView) itemView;
				// With an expired license, entries whose text contains "PDF" only show a toast and
				// leave the dialog open.
				if( LicensingAndroidUtils.getInstance().isExpired()
					&& tv.getText().toString().contains("PDF") )
				{
					Toast.makeText(CFxApplication.GetApplication(), com.pelvaria.ares.R.string.feature_not_availabe, Toast.LENGTH_LONG).show();
					return;
				}
			
				// position is the index into GetMenu, since the adapter is built from that array
				// in order.
				m_Item.OnMenuAction(position);
				dismiss();
	        }
	    });
	    ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(browser, android.R.layout.simple_list_item_1, m_Item.GetMenu())
	    {
	            @Override
				public View getView(int position, View convertView, ViewGroup parent)
	            {
					View view = super.getView(position, convertView, parent);
					TextView tv = (TextView) view;
					// Alpha is reset for every other entry because list views reuse row views; the
					// item can then adjust each row in OnShowMenuItem.
					if( LicensingAndroidUtils.getInstance().isExpired()
					&& tv.getText().toString().contains("PDF") )
					{
						view.setAlpha(.3f);
					}
					else
						view.setAlpha(1.0f);
					m_Item.OnShowMenuItem(view, position);
					return view;
	            }
	    };
	    lv.setAdapter(adapter);
	        
		return builder.create();
	}

    /**
     * Prefills the current name and selects only the part before the extension, e.g. "report.pdf"
     * selects "report". Cancel hides the keyboard and calls cancelAction. OK returns without
     * calling back when the field is empty; otherwise it trims the text and re-adds a missing
     * extension, e.g. "notes" becomes "notes.pdf".
     */
    public static void NewFileNameDialog(final Context context, final String sCurrentFileName, final CFxOnNewFileNameDialogResult onRetry)
    {
        AlertDialog.Builder b = new AlertDialog.Builder(context);
        final EditText input = new EditText(context);
        final String sExtension = sCurrentFileName.lastIndexOf(".") < 0 ? "" : sCurrentFileName.substring(sCurrentFileName.lastIndexOf("."), sCurrentFileName.length());
        input.setText(sCurrentFileName);
        input.setSingleLine();
        input.setSelection(0, sCurrentFileName.length() - sExtension.length());
        input.setPadding(Math.round(18.0f * s_dpiFactor), Math.round(20.0f * s_dpiFactor), 
				 		 Math.round(18.0f * s_dpiFactor), Math.round(20.0f * s_dpiFactor));
        input.setTextSize(18.0f);

        input.setImeOptions(EditorInfo.IME_ACTION_DONE);

        b.setTitle(com.pelvaria.ares.R.string.inputFileName);
        b.setView(input);

        b.setNegativeButton(com.pelvaria.ares.R.string.cancel, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if(imm != null) {
                    imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                }
                onRetry.cancelAction();
            }
        });
        b.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int whichButton)
            {
                String sEnteredFileName = input.getText().toString();
                if(sEnteredFileName.isEmpty())
                    return;
                sEnteredFileName = sEnteredFileName.trim();

                if(!sEnteredFileName.endsWith(sExtension))
                    sEnteredFileName = sEnteredFileName + sExtension;

                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                if(imm != null) {
                    imm.hideSoftInputFromWindow(input.getWindowToken(), 0);
                }

                onRetry.doAction(sEnteredFileName);
            }
        });

        // The shown dialog is kept so that Done, Search or Enter on the keyboard can trigger the
        // same OK handler.
        final AlertDialog dialog = b.show();

        input.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                if (actionId == EditorInfo.IME_ACTION_DONE
                        || actionId == EditorInfo.IME_ACTION_SEARCH
                        || (event != null && event.getAction()==KeyEvent.ACTION_DOWN && event.getKeyCode()== KeyEvent.KEYCODE_ENTER))
                {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).callOnClick();
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Uses the browser activity as the dialog's context.
     */
    static void NewFileNameDialog(String sCurrentFileName, CFxOnNewFileNameDialogResult onRetry)
    {
        NewFileNameDialog(CFxApplication.GetApplication().GetBrowser()
        , sCurrentFileName, onRetry);
    }

    @Override
    public void onClick(DialogInterface dialog, int which) 
    {
        
    }

    /**
     * doAction receives the chosen name; cancelAction does nothing unless overridden.
     */
    public abstract static class CFxOnNewFileNameDialogResult
    {
        public void cancelAction() { }
        public abstract void doAction(String sNewFileName);
    }
}

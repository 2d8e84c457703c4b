/*
 * Static callbacks relay command, document and drawing events to the application's message queue,
 * active document, analytics and file browser. Starting a command is gated by the license: once it
 * has expired, only commands named in the simple_whitelist string may run, and a refused command
 * returns false before any state changes. Activating a document also loads every file with an LSP
 * extension from the plugin folder, then refreshes the run-command list. The command callbacks
 * update the message queue before looking up the active document, so the queue is informed even
 * when no document exists.
 */
package com.pelvaria.ares;

import android.view.View;

import com.pelvaria.licensing.android.utils.LicensingAndroidUtils;

import java.io.File;
import java.io.FileFilter;

public class CFxReactor {
	public static void OnCommandEnded(String cmd){
        CFxApplication.GetApplication().GetMessageQueue().OnCommandEnded();
        final CFxDocumentActivity document = CFxApplication.GetApplication().GetActiveDocument();
        if(document == null)
            return;

        document.OnCommandEnded();

        // Only the _SHEET_CONTROL command triggers this refresh. It is posted through
        // runOnUiThread because it updates the layout tool and the property button.
        if(cmd.compareTo("_SHEET_CONTROL") == 0){
        	document.runOnUiThread(new Runnable() {
                public void run() {
                	document.GetRibbonBar().GetTools().GetLayoutTool().OnSheetChanged();
                    View v = document.findViewById(R.id.leftdockarea);
                    // The property window button is shown as on whenever the left dock area is
                    // visible.
                    document.updateBtnPropertyWindow(v.getVisibility() == View.VISIBLE);
                  }
            });
        }
	}
	
	/**
	 * Returns false to refuse the command and true otherwise, including when no document is
	 * active.
	 */
	public static boolean OnCommandStarted(String cmd, final String displayName, boolean inform_subscription){
        LicensingAndroidUtils lAU = LicensingAndroidUtils.getInstance();
        if(lAU.isExpired()){
            //You can use all commands that are on the list "simple_whitelist"
            boolean allowed = false;
            String whitelist = CFxApplication.GetApplication().getResources().getString(R.string.simple_whitelist);
            String[] allowed_strings = whitelist.split(" ");
            // A leading underscore is stripped before matching, so the command "_X" matches the
            // whitelist word "X". The whitelist is split on single spaces, and each word is
            // compared exactly, including case.
            String name = cmd;
            if(name.startsWith("_"))
                name = name.substring(1);

            for(String s : allowed_strings){
                if(s.equals(name)){
                    allowed = true;
                    break;
                }
            }

            if(!allowed)
                return false;
        }

        CFxApplication.GetApplication().GetMessageQueue().OnCommandStarted();

        final CFxDocumentActivity document = CFxApplication.GetApplication().GetActiveDocument();
        if(document == null)
            return true;

        document.OnCommandStarted();

        document.GetCommandBar().SetCommandName(displayName, inform_subscription);
        
        CFxApplication.GetApplication().GetAnalytics().OnCommand(cmd);
        
        return true;
	}
	
	public static void OnUnknownCommand(String cmd){
        final CFxDocumentActivity document = CFxApplication.GetApplication().GetActiveDocument();
        if(document == null)
            return;

        // An unknown command still ends the document's command state before the message box names
        // the command.
        document.OnCommandEnded();
        CFxJNIEntryPoint.doMessageBox("ARES Touch Edition", "Unrecognized command " + cmd, 0);
	}
	
	public static void OnDocumentCreated(){
        CFxApplication.GetApplication().OnDocumentOpened();
	}
	
	public static void OnDocumentActivated(String doc_name){
        CFxApplication.GetApplication().GetActiveDocument().OnDocumentActivated();

        final String plugin_folder = CFxApplication.GetApplication().GetPluginPath();

        // When no plugin folder is set, or the folder does not exist, nothing is loaded and the
        // command list is not refreshed.
        if(plugin_folder == null)
            return;

        File plugin_dir = new File(plugin_folder);
        if(!plugin_dir.exists())//just in case
            return;

        // Apply the custom filter to files
        FileFilter filter = new FileFilter() {
            public boolean accept(File file) {
                // The extension is the text after the last dot, in upper case, so "a.lsp" and
                // "b.Lsp" both pass. A name without a dot gives -1 here and keeps the whole name,
                // so a file named "lsp" also passes.
                int i = file.getName().lastIndexOf('.');
                String extension = file.getName().substring(i + 1).toUpperCase();
                if (extension.compareTo("LSP") == 0)
                    return true;
                else
                    return false;
            }
        };

        File[] plugins = plugin_dir.listFiles(filter);	        
        // listFiles returns null when the folder cannot be read. No plugin is loaded then, but the
        // command list is still refreshed.
        if(plugins != null)
        for(File f : plugins)
        {
            CFxJNIEntryPoint.loadApplication(f.getAbsolutePath());
        }
        
        CFxApplication.GetApplication().GetActiveDocument().GetRibbonBar().GetTools().GetRunCommandTool().RefreshCommandList();
	}
	
	public static void OnDocumentDestroyed(){
        CFxApplication.GetApplication().OnDocumentClosed();
	}
	
	public static void OnDrawingSaved(String name){
       CFxFileBrowser browser = CFxApplication.GetApplication().GetBrowser();
        // Only an open file browser is told about the save. Analytics and the active document are
        // told in every case.
        if(browser != null){
            browser.GetFileList().GetProvider().OnFileSaved(name);
        }
        
        CFxApplication.GetApplication().GetAnalytics().OnDrawingSaved();
        
        CFxApplication.GetApplication().GetActiveDocument().OnDrawingSaved(name);
	}
	
	public static void OnDrawingOpen(String name){
        CFxApplication.GetApplication().GetAnalytics().OnDrawingOpen(name);
	}
	
	public static void OnDrawingOpened(int version){
        CFxApplication.GetApplication().GetAnalytics().OnDrawingOpened(version);
	}
}

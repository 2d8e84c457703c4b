/*
 * Helpers for the native entry points: an app version string, the screen-width fraction left
 * beside a fixed 500 dp dock, and activating the layout tool on the UI thread.
 */
package com.pelvaria.smtouch;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;

import com.pelvaria.ares.CFxApplication;
import com.pelvaria.ares.CFxListTool;

public class SmTouchUtils {

    public static String GetAppVersionTouch() {
        PackageInfo pInfo = null;
        // Returned unformatted when the package lookup fails.
        String result = "%1$s"+"."+"%2$s";
        try {
            pInfo = CFxApplication.GetApplication().getPackageManager().getPackageInfo(CFxApplication.GetApplication().GetPackageName(), 0);
            String version = pInfo.versionName;
            int verCode = pInfo.versionCode;
            // Version name "2.3" with version code 45 gives "2.3.45".
            result = String.format("%1$s"+"."+"%2$s", version, verCode);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static double GetEfficentScreenWidth() {
        Configuration configuration = CFxApplication.GetApplication().getResources().getConfiguration();
        final double DockToolWidth = 500;
        double totalWidth = configuration.screenWidthDp;
        // A width of 1280 dp gives (1280 - 500) / 1280 = 0.609375; widths under 500 dp give a
        // negative value.
        double calculateValue = (totalWidth - DockToolWidth) / totalWidth;
        return calculateValue;
    }

    public static void OpenLayoutTool() {
        CFxApplication.GetApplication().GetActiveDocument().runOnUiThread(
            new Runnable() {
            public void run()
            {
                // The active document is fetched again inside the runnable, so the tool belongs to
                // whichever document is active when it runs.
                CFxListTool tool = CFxApplication.GetApplication().GetActiveDocument().GetRibbonBar().GetTools().GetLayoutTool();
                CFxApplication.GetApplication().GetActiveDocument().GetRibbonBar().SetActiveTool(tool);
                tool.DoAction();
            }
        });
    }
}

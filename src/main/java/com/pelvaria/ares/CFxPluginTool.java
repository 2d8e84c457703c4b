/*
 * A ribbon tool whose panel is a ListView of plugin names taken from the application's plugin
 * list. Each row has a Load or Unload button and an Uninstall button, which run plugin commands
 * through the active document. FillPluginList rebuilds the list with a new adapter on every
 * Activate and after every uninstall. When the list comes out empty, the tool shows a toast and
 * clears the ribbon bar's active tool instead of appearing. Each row's load state is read from the
 * application's ".PLUGINS" shared preferences at the time the row is bound.
 */
package com.pelvaria.ares;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Set;

public class CFxPluginTool extends CFxTool {
    /**
     * The view starts GONE with an empty adapter; rows appear only once Activate calls
     * FillPluginList. It is laid out full width and only as tall as its content, centred in its
     * RelativeLayout parent.
     */
    public CFxPluginTool(Context context, String command, int iCommandID, String imgName) {
        super(context, command, iCommandID, imgName);

        String[] items = new String[0];
        ListView listView = new ListView(context);
        listView.setDivider(new ColorDrawable(0xff000000));
        listView.setDividerHeight(1);
        listView.setAdapter(new CFxPluginListAdapter(context, this, items));

        m_View = listView;
        m_View.setVisibility(GONE);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_IN_PARENT);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        m_View.setLayoutParams(lp);

        m_View.setBackgroundDrawable(getResources().getDrawable(R.drawable.menu_tool_background));
    }

    /**
     * Unlike the first constructor, this one and the next build no list view here.
     */
    public CFxPluginTool(Context context, AttributeSet attrs){
        super(context, attrs);
    }

    public CFxPluginTool(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }

    @Override
    public void DoAction() {
    }

    @Override
    public void Activate(Animation animation) {
        // The list is refilled before the count check, so the check sees the current plugin set.
        // When it is empty, the tool is never activated and the ribbon's active tool is cleared.
        FillPluginList();
        if(((CFxPluginListAdapter)((ListView)m_View).getAdapter()).getCount() != 0)
            super.Activate(animation);
        else {
            CFxDocumentActivity activity = CFxApplication.GetApplication().GetActiveDocument();
            activity.GetRibbonBar().SetActiveTool(null);
        }
    }

    @Override
    public void Deactivate(Animation animation) {
        // A tool that was never shown, for example because its list was empty, is not run through
        // the deactivate animation.
        if(m_View.getVisibility() != VISIBLE) return;

        super.Deactivate(animation);
    }

    void OnItemChanged(String plugin, boolean isInstalled)
    {
        ListView listView = (ListView)m_View;
        CFxPluginListAdapter adapter = (CFxPluginListAdapter)listView.getAdapter();
        // ArrayAdapter.getPosition returns -1 when the name is not in the list, and then nothing
        // is redrawn.
        final int position = adapter.getPosition(plugin);
        if(position != -1)
        {
            // Passes the on-screen child to getView so that the row is rebound in place. The child
            // index is the position minus the first visible position: position 7 with first
            // visible 5 gives child 2. For a row scrolled out of view, getChildAt returns null, so
            // a new detached row is built and the list is unchanged.
            adapter.getView(position, listView.getChildAt(position -
                    listView.getFirstVisiblePosition()), listView);
        }
    }

    void OnPluginUninstalled(String plugin)
    {
        // Rebuilds the list after an uninstall; if no plugins remain, it clears the ribbon's
        // active tool.
        FillPluginList();
        if(((CFxPluginListAdapter)((ListView)m_View).getAdapter()).getCount() == 0)
        {
            CFxDocumentActivity activity = CFxApplication.GetApplication().GetActiveDocument();
            activity.GetRibbonBar().SetActiveTool(null);
        }
    }

    public class CFxPluginListAdapter extends ArrayAdapter<String> {
        private int m_iWidth;
        SharedPreferences m_PluginPreferences;

        public CFxPluginListAdapter(Context context, CFxPluginTool pluginTool, String[] items) {
            super(context, R.layout.layersmenurow, items);

            // 40 dp converted to pixels with the active document's display metrics. It is used as
            // the height of both row buttons.
            m_iWidth = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 40,
                    CFxApplication.GetApplication().GetActiveDocument().
                            getResources().getDisplayMetrics()));

            // The preferences file is named after the package name plus ".PLUGINS" and is opened
            // in private mode.
            m_PluginPreferences = CFxApplication.GetApplication().getSharedPreferences(CFxApplication.GetApplication().GetPackageName() + ".PLUGINS",
                    Context.MODE_PRIVATE);
        }

        @Override
        public View getView(int position, View currentView, ViewGroup parent) {
            View returnView = null;
            String plugin = getItem(position);

            CFxButtonTool loadButton;
            CFxButtonTool uninstallButton;
            TextView fileNameTextView;

            // For a recycled row, the buttons are read back from child indexes 1 and 2, the same
            // indexes they are inserted at when a row is built.
            if(currentView != null)
            {
                returnView = currentView;
                LinearLayout ll = (LinearLayout)returnView;
                loadButton = (CFxButtonTool)ll.getChildAt(1);
                uninstallButton = (CFxButtonTool)ll.getChildAt(2);
            }
            else
            {
                // Both buttons share these layout params: content width and m_iWidth height.
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, m_iWidth);
                LayoutInflater inflater = (LayoutInflater) parent.getContext()
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                returnView = inflater.inflate(R.layout.layersmenurow, parent, false);

                // onClick runs whatever m_Command holds when clicked. It is set again on every
                // bind, so a recycled row always runs the command for the plugin it now shows.
                loadButton = new CFxButtonTool(parent.getContext()){
                    @Override
                    public void onClick(View v) {
                        CFxDocumentActivity activity = CFxApplication.GetApplication().GetActiveDocument();
                        activity.ExecuteCommand(m_Command);
                    }

                    @Override
                    public void Activate(Animation animation) {
                        super.Activate(animation);
                    }

                    @Override
                    public void Deactivate(Animation animation) {
                        super.Deactivate(animation);
                    }

                };
                lp.gravity = Gravity.RIGHT;
                ((LinearLayout)returnView).addView(loadButton, 1, lp);

                uninstallButton = new CFxButtonTool(parent.getContext()){
                    @Override
                    public void onClick(View v) {
                        CFxDocumentActivity activity = CFxApplication.GetApplication().GetActiveDocument();
                        activity.ExecuteCommand(m_Command);
                    }

                    @Override
                    public void Activate(Animation animation) {
                        super.Activate(animation);
                    }

                    @Override
                    public void Deactivate(Animation animation) {
                        super.Deactivate(animation);
                    }

                };
                lp.gravity = Gravity.RIGHT;
                ((LinearLayout)returnView).addView(uninstallButton, 2, lp);
            }

            fileNameTextView = (TextView) returnView.findViewById(R.id.label);
            fileNameTextView.setText(plugin);

            // A plugin with no preferences entry counts as not loaded and shows "Load".
            boolean isLoaded = m_PluginPreferences.getBoolean(plugin, false);
            if(isLoaded)
            {
                loadButton.setText("Unload");
                // Each command is a verb, a newline, the plugin name and a newline; for plugin
                // "Bar" this gives "_UNLOADPLUGIN\nBar\n".
                loadButton.setCommand("_UNLOADPLUGIN\n" + plugin + "\n");
            }
            else
            {
                loadButton.setText("Load");
                loadButton.setCommand("_LOADPLUGIN\n" + plugin + "\n");
            }

            uninstallButton.setText("Uninstall");
            uninstallButton.setCommand("_UNINSTALLPLUGIN\n" + plugin + "\n");

            return returnView;
        }
    }

    /**
     * Copies the plugin set into an array in the set's iteration order. A fresh adapter then
     * replaces the old one, and a toast appears when the list is empty.
     */
    private void FillPluginList()
    {
        CFxDocumentActivity activity = CFxApplication.GetApplication().GetActiveDocument();

        Set<String> pluginList = CFxApplication.GetApplication().GetPluginList();

        String[] items = new String[pluginList.size()];

        int index = 0;
        for(String plugin : pluginList)
        {
            items[index] = plugin;
            index++;
        }

        CFxPluginListAdapter adapter = null;
        adapter = new CFxPluginListAdapter(activity, this, items);
        (((ListView)m_View)).setAdapter(adapter);

        if(adapter.getCount() == 0)
            Toast.makeText(getContext(), getResources().getString(R.string.no_loaded_plugins), Toast.LENGTH_SHORT).show();
    }
}

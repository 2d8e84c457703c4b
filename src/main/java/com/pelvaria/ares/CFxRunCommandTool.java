/*
 * Shows a searchable list of the commands reported by the native layer, filters it as the user
 * types and runs the chosen command on the active document. RefreshCommandList turns each "UIName
 * CALL" entry into a display name and a call-to-name map, builds the adapter and greys out
 * commands according to licence state and file origin. A tap on an enabled row hides the list and
 * keyboard, maps the display name back to its call and passes it to the document. m_bVisible is
 * shared between the toggle in DoAction and the click handler, which both reset it and clear the
 * search text.
 */
package com.pelvaria.ares;

import android.content.Context;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListView;
import android.widget.TextView;

import com.pelvaria.licensing.android.utils.LicensingAndroidUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class CFxRunCommandTool extends CFxTool {

    @Override
    public View GetChildView() {
        return m_CommandsView;
    }

    /**
     * Only flips m_bVisible and, when closing, clears the search text and hides the soft keyboard;
     * the list view's visibility is not changed here.
     */
    @Override
    public void DoAction() {
        //Toggle the commandline
        if (m_bVisible) {
            // Clearing the text fires the TextWatcher, which filters with an empty constraint and
            // so restores the full command list for the next opening.
            m_SearchInput.setText("");
            m_bVisible = false;
            InputMethodManager imm = (InputMethodManager) CFxApplication.GetApplication()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(getWindowToken(), 0);
            }
        } else {
            m_bVisible = true;
        }
    }

    /**
     * Adapter for ListView, which supports to set items
     * grayed out (not selectable)
     * <p>
     * @param <T> type of the list, must be String, otherwise
     * this will not work
     */
    private class DisableArrayAdapter<T> extends ArrayAdapter<T> {
        private int                         mViewId = -1;
        private DisableArrayAdapter<T>.CommandFilter      mFilter = null;
        /**
         * mOriginal holds every command handed in and is never filtered; mFiltered starts as that
         * same list and is replaced by each published filter result.
         */
        private ArrayList<T>                mOriginal = new ArrayList<>();
        private ArrayList<T>                mFiltered = new ArrayList<>();
        /**
         * Display names that must appear greyed out and ignore taps; kept free of duplicates by
         * disable().
         */
        private LinkedList<T>               mDisabled = new LinkedList<>();

        private DisableArrayAdapter(Context context, int resource, int textViewResourceId,
                                    List<T> objects) {
            super(context, resource, textViewResourceId, objects);

            mViewId = textViewResourceId;
            mOriginal = (ArrayList<T>) objects;
            mFiltered = mOriginal;

            mFilter = new CommandFilter();
        }

        public void disable(T object) {
            if (!mDisabled.contains(object)) {
                mDisabled.add(object);
            }
        }
        
        public void enable(T object) {
            mDisabled.remove(object);
        }

        /**
         * Looks up the text view by the resource id given to the constructor and disables it when
         * its text equals any entry in mDisabled, for example "Line" after disable("Line"). Rows
         * whose id is missing are left untouched.
         */
        private void check(View convertView) {
            TextView tv = convertView.findViewById(mViewId);
            if (tv == null) {
                return;
            }
            
            for (T s : mDisabled) {
                if (s.equals(tv.getText())) {
                    tv.setAlpha(0.5f);
                    tv.setEnabled(false);
                    break;
                }
            }
        }

        @Override
        @NonNull
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            // Passing null instead of convertView makes the base adapter inflate a fresh row each
            // time; check() only ever disables, so a recycled disabled row would otherwise stay
            // grey when reused for an enabled command.
            View view = super.getView(position, null, parent);
            check(view);
            return view;
        }

        @Override
        public int getCount() {
            // Count and items come from mFiltered so the list shows only the current filter
            // result, not the full list held by the superclass.
            return mFiltered.size();
        }

        @Override
        public T getItem(int position) {
            return mFiltered.get(position);
        }

        @Override
        public long getItemId(int position) {
            return mFiltered.indexOf(getItem(position));
        }

        @Override
        public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
            View view = super.getDropDownView(position, null, parent);
            check(view);
            return view;
        }

        @NonNull
        @Override
        public Filter getFilter() {
            return mFilter;
        }

        class CommandFilter extends Filter {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                FilterResults results = new FilterResults();

                // An empty or null constraint returns mOriginal itself, so clearing the search
                // shows every command again.
                if (constraint != null && constraint.length() > 0) {
                    CharSequence text = constraint;
                    ArrayList<T> filtered = new ArrayList<>();
                    for (int index = 0; index < mOriginal.size(); index++) {
                        T item = mOriginal.get(index);
                        // The search text and the item are both upper-cased, so the substring
                        // test ignores case. Typing "li" matches both "LINE" and "Line".
                        text = text.toString().toUpperCase();
                        boolean bMatch = false;
                        try {
                            bMatch = ((String) item).toUpperCase().contains(text);
                        } catch (NullPointerException e) { // Do nothing
                        }
                        if (bMatch) {
                            filtered.add(item);
                        }
                    }

                    results.count = filtered.size();
                    results.values = filtered;
                } else {
                    results.count = mOriginal.size();
                    results.values = mOriginal;
                }

                return results;
            }

            @Override
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // Filter delivers results here on the UI thread after performFiltering ran in the
                // background, so replacing mFiltered and notifying the list is done here.
                mFiltered = (ArrayList<T>) results.values;
                notifyDataSetChanged();
            }
        }
    }

    /**
     * Sets the container of the tool
     * <p>
     * (Where the view is added to)
     */
    public void SetContainer(ViewGroup toolContainer) {
        // Adds the command view to the container hidden, so it stays out of sight until something
        // else makes it visible.
        toolContainer.addView(m_CommandsView);
        m_CommandsView.setVisibility(View.GONE);
    }

    public CFxRunCommandTool(Context context) {
        super(context, "Run command", 0, "");
        setOnClickListener(this);

        //Create chooseable commands
        m_CommandsView = LayoutInflater.from(context).inflate(R.layout.commandlist, null);

        final View hline = m_CommandsView.findViewById(R.id.cmd_headline);
        m_List = m_CommandsView.findViewById(R.id.cmd_list);
        m_SearchInput = m_CommandsView.findViewById(R.id.cmd_search);
        m_SearchInput.setImeOptions(EditorInfo.IME_ACTION_DONE);
        m_SearchInput.setMaxLines(1);
        m_SearchInput.setSingleLine(true);

        // Every edit re-filters the adapter; the null check covers edits made before
        // RefreshCommandList has created an adapter on the UI thread.
        m_SearchInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (m_Adapter != null) {
                    m_Adapter.getFilter().filter(s);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        m_SearchInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Only losing focus matters: the keyboard is hidden as soon as the search field is
                // left.
                if (hasFocus) {
                    return;
                }
                InputMethodManager imm = (InputMethodManager) CFxApplication.GetApplication()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(m_SearchInput.getWindowToken(), 0);
                }
            }
        });

        m_List.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                TextView cmdName = view.findViewById(R.id.cmd_name);

                //Do not handle "disabled" commands
                if (!cmdName.isEnabled()) {
                    return;
                }

                InputMethodManager imm = (InputMethodManager) CFxApplication.GetApplication()
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(m_SearchInput.getWindowToken(), 0);
                }

                //Hide the commandline
                m_CommandsView.setVisibility(View.GONE);
                m_SearchInput.setText("");
                m_bVisible = false;
                CFxApplication.GetApplication().GetActiveDocument().GetRibbonBar().SetActiveTool(null);

                String cmd = String.valueOf(cmdName.getText());
                // Rows show display names, but commands run by call name. The map is searched for
                // the key whose value equals the tapped name, e.g. "Line" finds "_LINE". If no
                // entry matches, the display name itself is sent.
                if (m_GlobalCommands.containsValue(cmd)) {
                    Set<String> allCommands = m_GlobalCommands.keySet();
                    Iterator<String> itr = allCommands.iterator();
                    while (itr.hasNext()) {
                        String tmp = itr.next();
                        if (m_GlobalCommands.get(tmp).compareTo(cmd) == 0) {
                            cmd = tmp;
                            break;
                        }
                    }
                }

                //Execute command
                CFxApplication.GetApplication().GetActiveDocument().ExecuteCommand(cmd + "\n");
            }
        });

        // A listener makes the headline clickable, so taps on it are consumed there and not passed
        // to views beneath it.
        hline.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                /* NO-OP */
            }
        });

        RefreshCommandList();
    }

    /**
     * Rebuilds m_Commands, m_GlobalCommands and the adapter from the native command list and can
     * be called again later to apply changed licence or feature state.
     */
    public void RefreshCommandList() {
        //Create new list!
        final boolean bPropertiesEnabled = getResources().getInteger(R.integer.feature_properties) != 0;
        String[] allCommands = CFxJNIEntryPoint.GetCommandList();
        ArrayList<String> withoutLisence = new ArrayList<>();
        for (String cmdName : allCommands) {
            // Each entry must split on spaces into exactly two parts, display name and call, e.g.
            // "Line _LINE"; anything else, such as a name containing a space, is dropped.
            String[] cmdInfo = cmdName.split(" ");
            if (cmdInfo.length != 2) {
                continue;
            }
            if (bPropertiesEnabled) {
                withoutLisence.add(cmdName);
            } else {
                // With the properties feature off, the two properties commands are left out
                // entirely rather than shown disabled.
                if (!cmdInfo[1].equals("_PROPERTIES")
                        && !cmdInfo[1].equals("_HIDEPROPERTIES")) {
                    withoutLisence.add(cmdName);
                }
            }
        }

        // Sorting the whole "UIName CALL" strings orders the list by display name first.
        Collections.sort(withoutLisence); // Sort alphabetically.
        m_Commands = new ArrayList<>(); //Command names shown in the list
        m_GlobalCommands = new HashMap<>(); //Global command list for enter a key
        for (String cmdName : withoutLisence) {
            String[] cmdInfo = cmdName.split(" ");
            if (cmdInfo.length != 2) {
                continue;
            }

            String uiName = cmdInfo[0];
            String cmdCall = cmdInfo[1];
            m_Commands.add(uiName);
            // Keyed by call, so a call listed twice keeps the display name of its last entry after
            // sorting.
            m_GlobalCommands.put(cmdCall, uiName);
        }

        final CFxDocumentActivity activity = CFxApplication.GetApplication().GetActiveDocument();

        if (activity != null) {
            // The adapter is created and attached inside runOnUiThread because it touches the
            // ListView; without an activity it is built on the calling thread instead.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    m_Adapter = new DisableArrayAdapter<>(getContext(), R.layout.cmd_item, R.id.cmd_name,
                            m_Commands);

                    // With an expired licence every command is disabled first, then only the
                    // whitelist entries are re-enabled. Whitelist names carry no leading
                    // underscore, so "LINE" becomes key "_LINE" and is mapped to its display name
                    // before enabling.
                    if (LicensingAndroidUtils.getInstance().isExpired()) {
                        //mark every command disably
                        for (String i : m_Commands) {
                            m_Adapter.disable(i);
                        }
                        //enable the simple draw commands
                        String[] cmds = getResources().getString(R.string.simple_whitelist).split(" ");
                        for (String cmd : cmds) {
                            String key = "_" + cmd;
                            if (m_GlobalCommands.containsKey(key)) {
                                key = m_GlobalCommands.get(key);
                                m_Adapter.enable(key);
                            }
                        }
                    }
                    // For a file opened from another app, blacklisted calls are disabled after the
                    // licence step, so they stay disabled even when also whitelisted.
                    if (activity.IsFileSentFromOtherApp()) {
                        String[] cmds = getResources().getString(R.string.external_intent_blacklist).split(" ");
                        for (String cmd : cmds) {
                            String key = "_" + cmd;
                            String uiKey = m_GlobalCommands.get(key);
                            if (uiKey != null) {
                                m_Adapter.disable(uiKey);
                            }
                        }
                    }
                    m_List.setAdapter(m_Adapter);
                }
            });
        } else {
            // This branch runs when there is no active document, so only the licence rules are
            // applied here.
            m_Adapter = new DisableArrayAdapter<>(getContext(), R.layout.cmd_item, R.id.cmd_name,
                    m_Commands);

            if (LicensingAndroidUtils.getInstance().isExpired()) {
                //mark every command disably
                for (String i : m_Commands) {
                    m_Adapter.disable(i);
                }

                //enable the simple draw commands
                String[] cmds = getResources().getString(R.string.simple_whitelist).split(" ");
                for (String cmd : cmds) {
                    String key = "_" + cmd;
                    if (m_GlobalCommands.containsKey(key)) {
                        key = m_GlobalCommands.get(key);
                        m_Adapter.enable(key);
                    }
                }
            }
            m_List.setAdapter(m_Adapter);
        }
    }

    /**
     * Display names in sorted order; this list is what the adapter shows.
     */
    private ArrayList<String> m_Commands;
    /**
     * Maps each call name, such as "_LINE", to its display name; used for licence and blacklist
     * lookups and reversed on tap.
     */
    private Map<String, String> m_GlobalCommands;
    private ListView m_List;
    private DisableArrayAdapter<String> m_Adapter;
    private EditText m_SearchInput;

    private View m_CommandsView;

    /**
     * Whether the command line counts as open; DoAction toggles it and a run command resets it to
     * false.
     */
    private boolean m_bVisible = false;
}

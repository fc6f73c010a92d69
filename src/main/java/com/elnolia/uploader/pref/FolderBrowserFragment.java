/*
 * Fragment that lets the user walk a folder tree one listing at a time and pick a folder. The host
 * supplies each listing through showFolders, which rebuilds the row maps and row views. Taps on
 * rows push or pop keys on a back stack and report the new folder key and path to the
 * FolderPickerCallbacks listener. The refresh menu item reports the current folder again with the
 * refresh flag set, and a long press reports the chosen key and its slash path. The back stack and
 * the key-to-name map together produce the path shown above the list.
 */
package com.elnolia.uploader.pref;

import android.app.Activity;
import android.os.Bundle;
import android.preference.Preference;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FolderBrowserFragment extends Fragment implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {
    private static final String logTag = FolderBrowserFragment.class.getName();
    private boolean showHeader;
    private boolean refreshEnabled;
    private FolderPickerCallbacks listener;
    /**
     * Keys of the folders entered, newest first: index 0 is the current folder and the last
     * element the one entered from the root, so an empty list means the root listing is shown.
     */
    private List backStack = new ArrayList();
    /**
     * Display name of every key seen in any listing; showFolders only adds to it, so the names of
     * ancestor folders stay available to buildPath after the list has moved on.
     */
    private Map nameByKey = new HashMap();
    private Preference preference;
    /**
     * Row maps for the current listing in display order; each row view's tag is its index here,
     * which is how the click handlers find the row.
     */
    private List rows = new ArrayList();
    private RowComparator rowComparator = new RowComparator(this);
    /**
     * When true, showFolders treats the first character of each value as a marker instead of part
     * of the name.
     */
    private boolean prefixedValues = false;

    /**
     * Row keys read back elsewhere: "text" for the label and for sorting, "image" as a boxed
     * drawable id, and "folder" as a Boolean checked by onClick.
     */
    private Map createRow(String key, String text, int image, boolean folder) {
        Map hashMap = new HashMap();
        hashMap.put("key", key);
        hashMap.put("text", text);
        hashMap.put("image", image);
        hashMap.put("folder", folder);
        return hashMap;
    }

    /**
     * Walks the back stack from the current folder outward, prepending "/name" for each key. With
     * keys [k2, k1] named "Trips" and "Photos" it yields "/Photos/Trips", or "/Photos/Trips/" when
     * includeSlash is set; an empty stack yields "" or "/".
     */
    private StringBuilder buildPath(boolean includeSlash) {
        StringBuilder builder = new StringBuilder(includeSlash ? "/" : "");
        for (String str : (List<String>) this.backStack) {
            builder.insert(0, (String) this.nameByKey.get(str)).insert(0, '/');
        }
        return builder;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.external_folder, container, false);
        // setShowHeader must be called before the view is created, because the flag is read only
        // here.
        if (!this.showHeader) {
            view.findViewById(R.id.text01).setVisibility(View.GONE);
            view.findViewById(R.id.text02).setVisibility(View.GONE);
            view.findViewById(R.id.separador2).setVisibility(View.GONE);
        } else if (this.listener != null) {
            TextView textView = (TextView) view.findViewById(R.id.text02);
            textView.setText(this.listener.getFolderTitle(getActivity(), this.preference));
        }
        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Needed for onCreateOptionsMenu to be called; clearing the stack makes each attach start
        // again from the root listing.
        setHasOptionsMenu(true);
        this.backStack.clear();
    }

    public void setPreference(Preference preference) {
        this.preference = preference;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        menuInflater.inflate(R.menu.folders, menu);
        // The add and delete items of the shared menu are always hidden here; refresh shows only
        // if setRefreshEnabled(true) was called before the menu was built.
        menu.findItem(R.id.add).setVisible(false);
        menu.findItem(R.id.del).setVisible(false);
        menu.findItem(R.id.refresh).setVisible(this.refreshEnabled);
    }

    public void setListener(FolderPickerCallbacks folderPickerCallbacks) {
        this.listener = folderPickerCallbacks;
    }

    /**
     * Map keys must be Strings; the views are looked up through the activity, so the fragment's
     * layout must already be in the activity's window.
     */
    public void showFolders(Map map) {
        this.rows.clear();
        for (Object key : map.keySet()) {
            // Example: value "fTrips" becomes text "Trips" with the list icon and folder flag
            // true; any other first letter gives the collection icon and flag false. Values must
            // be at least one character long or substring(1) throws.
            if (this.prefixedValues) {
                // The first character of each value is a type marker
                this.rows.add(createRow((String) key, ((String) map.get(key)).substring(1), ((String) map.get(key)).startsWith("f") ? R.drawable.ic_action_view_as_list : R.drawable.ic_action_collection, ((String) map.get(key)).startsWith("f")));
                this.nameByKey.put(key, ((String) map.get(key)).substring(1));
            } else {
                // Without markers every entry gets the collection icon and a false folder flag, so
                // every row navigates when tapped.
                this.rows.add(createRow((String) key, (String) map.get(key), R.drawable.ic_action_collection, false));
                this.nameByKey.put(key, (String) map.get(key));
            }
        }
        // Sorting happens before the ".." row is inserted, so that row always stays at index 0.
        Collections.sort(this.rows, this.rowComparator);
        if (!this.backStack.isEmpty()) {
            // The ".." row carries the last back-stack key, but onClick does not use it: a tap on
            // index 0 with a non-empty stack pops instead.
            this.rows.add(0, createRow((String) this.backStack.get(this.backStack.size() - 1), "..", R.drawable.ic_action_collection, false));
        }
        ViewGroup linearLayout = (ViewGroup) getActivity().findViewById(R.id.folderlist);
        linearLayout.removeAllViews();
        // Running index stored as each view's tag; it matches rows because the views are rebuilt
        // from scratch on every call.
        int i = 0;
        for (Map row : (List<Map>) this.rows) {
            View rowView = View.inflate(getActivity(), R.layout.file_dialog_row, null);
            rowView.setOnClickListener(this);
            rowView.setOnLongClickListener(this);
            rowView.setOnTouchListener(this);
            rowView.setTag(i);
            ((TextView) rowView.findViewById(R.id.fdrowtext)).setText((CharSequence) row.get("text"));
            ((ImageView) rowView.findViewById(R.id.fdrowimage)).setImageResource(((Integer) row.get("image")).intValue());
            rowView.findViewById(R.id.fdrowtextselect).setVisibility(View.GONE);
            linearLayout.addView(rowView);
            i++;
        }
        ((TextView) getActivity().findViewById(R.id.path)).setText(buildPath(true));
    }

    public void setPrefixedValues(boolean prefixed) {
        this.prefixedValues = prefixed;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        boolean handled = true;
        CharSequence path = null;
        // Refresh reports the current folder (stack top) and its path with refresh set to true; at
        // the root both key and path are null.
        if (menuItem.getItemId() == R.id.refresh) {
            CharSequence folderKey;
            if (!this.backStack.isEmpty()) {
                folderKey = (CharSequence) this.backStack.get(0);
                path = buildPath(false);
            } else {
                folderKey = null;
            }
            // setListener and setPreference must both have been called before the menu is used,
            // since both are read here directly.
            this.listener.onFolderNavigate(getActivity(), this.preference.getKey(), folderKey, path, true);
        } else {
            handled = super.onOptionsItemSelected(menuItem);
        }
        return handled;
    }

    public void setShowHeader(boolean showHeader) {
        this.showHeader = showHeader;
    }

    public void setRefreshEnabled(boolean enabled) {
        this.refreshEnabled = enabled;
    }

    @Override
    public void onClick(View view) {
        int tag = (Integer) view.getTag();
        // Rows whose folder flag is true ignore taps; only rows with a false flag navigate.
        if (!(Boolean) ((Map) this.rows.get(tag)).get("folder")) {
            String key = (String) ((Map) this.rows.get(tag)).get("key");
            // A real row, or row 0 at the root where there is no ".." row, is entered by pushing
            // its key; row 0 with a non-empty stack is "..", which pops and reports the new top,
            // or null once back at the root.
            if (tag > 0 || this.backStack.isEmpty()) {
                this.backStack.add(0, key);
            } else {
                this.backStack.remove(0);
                key = this.backStack.isEmpty() ? null : (String) this.backStack.get(0);
            }
            // The stack changes before the listener is called, so the path it receives already
            // reflects the move, e.g. "/Photos/Trips" after entering Trips under Photos.
            this.listener.onFolderNavigate(getActivity(), this.preference.getKey(), key, buildPath(false), false);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        int position = (Integer) view.getTag();
        // A long press on the ".." row is left unconsumed and selects nothing.
        if (position == 0 && !this.backStack.isEmpty()) {
            return false;
        }
        // Selected path is the current folder path plus the row text, e.g. "/Photos/" + "Trips";
        // at the root it is "/Trips".
        String path = buildPath(true) + ((String) ((Map) this.rows.get(position)).get("text"));
        Logger.logVerbose(logTag, "path selected=" + path);
        this.listener.onFolderSelected(getActivity(), this.preference, (String) ((Map) this.rows.get(position)).get("key"), path);
        // Simulate a back key press to close the picker
        view.getRootView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        view.getRootView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        return true;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // The row is highlighted while pressed. Any other action
        // clears it. Returning false still lets tap and long press fire.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            view.setBackgroundColor(getActivity().getResources().getColor(android.R.color.background_light));
        } else {
            view.setBackgroundColor(getActivity().getResources().getColor(android.R.color.transparent));
        }
        return false;
    }
}

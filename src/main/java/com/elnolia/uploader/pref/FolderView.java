/*
 * LinearLayout form of the folder browser: the constructor inflates the layout and header,
 * setLista fills the list from a map of key to [type, name] arrays, and taps and long presses
 * report through FolderViewCallbacks. A back stack of keys, newest first, plus a key-to-name map
 * build the slash path shown above the rows and passed to the callbacks. Tapping a row pushes or
 * pops the stack and calls onPathChanged with the new key and path.
 */
package com.elnolia.uploader.pref;

import android.content.Context;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class FolderView extends LinearLayout implements View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {
    private static final String logTag = FolderView.class.getName();
    private FolderViewCallbacks listener;
    /**
     * Current folder at index 0 and the folder entered from the root last; an empty list means the
     * root listing.
     */
    private List backStack = new ArrayList();
    /**
     * Filled by setLista and never cleared, so ancestor names remain resolvable when building the
     * path.
     */
    private Map nameByKey = new HashMap();
    private List rows = new ArrayList();
    private FolderRowComparator rowComparator = new FolderRowComparator(this);

    public FolderView(Context context, FolderViewCallbacks folderViewCallbacks, boolean showHeader, boolean ignored) {
        super(context);
        this.listener = folderViewCallbacks;
        View.inflate(getContext(), R.layout.external_folder, this);
        // showHeader is read only here, so the header cannot be toggled after construction.
        if (!showHeader) {
            findViewById(R.id.text01).setVisibility(View.GONE);
            findViewById(R.id.text02).setVisibility(View.GONE);
            findViewById(R.id.separador2).setVisibility(View.GONE);
        } else if (folderViewCallbacks != null) {
            ((TextView) findViewById(R.id.text02)).setText(folderViewCallbacks.getViewTitle(this));
        }
        this.backStack.clear();
    }

    /**
     * With stack [k2, k1] named "Trips" and "Photos" this gives "/Photos/Trips", with a trailing
     * slash when includeSlash is set; an empty stack gives "" or "/".
     */
    private StringBuilder buildPath(boolean includeSlash) {
        StringBuilder buffer = new StringBuilder(includeSlash ? "/" : "");
        for (String key : (List<String>) this.backStack) {
            buffer.insert(0, (String) this.nameByKey.get(key)).insert(0, '/');
        }
        return buffer;
    }

    /**
     * Rows carry no folder flag here, so every row navigates on tap.
     */
    private Map createRow(String key, String text, int image) {
        Map hashMap = new HashMap();
        hashMap.put("key", key);
        hashMap.put("text", text);
        hashMap.put("image", image);
        return hashMap;
    }

    /**
     * Reports the current path without a trailing slash and a null key, leaving the back stack
     * unchanged.
     */
    public void notifyPathChanged() {
        this.listener.onPathChanged(null, buildPath(false));
    }

    @Override
    public void onClick(View view) {
        // A click from an ImageButton leaves the back stack alone and reports null for both key
        // and path.
        if (view instanceof ImageButton) {
            this.listener.onPathChanged(null, null);
            return;
        }
        int tag = (Integer) view.getTag();
        String key = (String) ((Map) this.rows.get(tag)).get("key");
        // Index 0 is ".." only when the stack is non-empty; that case pops and reports the new
        // top, or null back at the root, while every other row is pushed as the new current
        // folder.
        if (tag > 0 || this.backStack.isEmpty()) {
            this.backStack.add(0, key);
        } else {
            this.backStack.remove(0);
            if (this.backStack.isEmpty()) {
                key = null;
            } else {
                key = (String) this.backStack.get(0);
            }
        }
        // The path passed already includes the move, e.g. "/Photos/Trips" right after entering
        // Trips from Photos.
        this.listener.onPathChanged(key, buildPath(false));
    }

    @Override
    public boolean onLongClick(View view) {
        int position = (Integer) view.getTag();
        // A long press on the ".." row is left unconsumed and selects nothing.
        if (position == 0 && !this.backStack.isEmpty()) {
            return false;
        }
        // Current path with a trailing slash plus the row text, e.g. "/Photos/Trips"; the row key
        // and this path go to onFolderLongPress.
        String path = buildPath(true) + ((String) ((Map) this.rows.get(position)).get("text"));
        Logger.logVerbose(logTag, "path selected=" + path);
        this.listener.onFolderLongPress(this, (String) ((Map) this.rows.get(position)).get("key"), path);
        // Simulate a back key press to close the picker
        view.getRootView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        view.getRootView().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        return true;
    }

    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // Highlight while pressed and clear on anything else. Returning
        // false keeps tap and long press working.
        if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
            view.setBackgroundColor(getContext().getResources().getColor(android.R.color.background_light));
        } else {
            view.setBackgroundColor(getContext().getResources().getColor(android.R.color.transparent));
        }
        return false;
    }

    /**
     * Map keys must be Strings and values String arrays of at least two elements; a first element
     * equal to "f" gets the list icon, anything else the collection icon.
     */
    public void setLista(Map map) {
        this.rows.clear();
        Iterator it = map.keySet().iterator();
        while (it.hasNext()) {
            Object key = it.next();
            // Each value holds the entry type at index 0 and its name at index 1
            this.rows.add(createRow((String) key, ((String[]) map.get(key))[1], ((String[]) map.get(key))[0].equals("f") ? R.drawable.ic_action_view_as_list : R.drawable.ic_action_collection));
            this.nameByKey.put(key, ((String[]) map.get(key))[1]);
        }
        // Sorted case-insensitively by name before ".." is inserted, so ".." stays first.
        Collections.sort(this.rows, this.rowComparator);
        if (!this.backStack.isEmpty()) {
            this.rows.add(0, createRow((String) this.backStack.get(this.backStack.size() - 1), "..", R.drawable.ic_action_collection));
        }
        ViewGroup linearLayout = (ViewGroup) findViewById(R.id.folderlist);
        linearLayout.removeAllViews();
        int i = 0;
        Iterator it2 = this.rows.iterator();
        while (it2.hasNext()) {
            Map row = (Map) it2.next();
            View rowView = View.inflate(getContext(), R.layout.file_dialog_row, null);
            rowView.setOnClickListener(this);
            rowView.setOnLongClickListener(this);
            rowView.setOnTouchListener(this);
            // Tags are indices into rows, valid because every row view is replaced on each call.
            rowView.setTag(i);
            ((TextView) rowView.findViewById(R.id.fdrowtext)).setText((CharSequence) row.get("text"));
            ((ImageView) rowView.findViewById(R.id.fdrowimage)).setImageResource(((Integer) row.get("image")).intValue());
            rowView.findViewById(R.id.fdrowtextselect).setVisibility(View.GONE);
            linearLayout.addView(rowView);
            i++;
        }
        ((TextView) findViewById(R.id.path)).setText(buildPath(true));
    }
}

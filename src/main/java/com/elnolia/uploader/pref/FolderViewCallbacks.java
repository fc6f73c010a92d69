/*
 * Callbacks FolderView uses for its header title, a long-pressed folder's key and path, and path
 * changes.
 */
package com.elnolia.uploader.pref;

import android.view.View;

public interface FolderViewCallbacks {
    String getViewTitle(View view);

    void onFolderLongPress(View view, String key, String path);

    void onPathChanged(CharSequence folderKey, CharSequence path);
}

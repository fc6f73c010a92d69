/*
 * Callbacks FolderBrowserFragment uses to get its header title, report the long-pressed folder
 * with its key and path, and report navigation to a folder key with a refresh flag.
 */
package com.elnolia.uploader.pref;

import android.app.Activity;
import android.preference.Preference;

public interface FolderPickerCallbacks {
    String getFolderTitle(Activity activity, Preference preference);

    void onFolderSelected(Activity activity, Preference preference, String key, String path);

    void onFolderNavigate(Activity activity, String preferenceKey, CharSequence folderKey, CharSequence path, boolean refresh);
}

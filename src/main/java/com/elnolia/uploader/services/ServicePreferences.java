package com.elnolia.uploader.services;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceGroup;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.SparseArray;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.pref.FolderBrowserFragment;
import com.elnolia.uploader.pref.FolderPickerCallbacks;
import com.elnolia.uploader.pref.FoldersActivity;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings of one service (the task uuid of the tag_uuid extra). Every setting is stored as
 * "<uuid>.<key>", which the uploaders read first. Album choices open a folder browser filled by
 * loadAlbums; the free version disables or removes the settings its subclass names.
 */
public abstract class ServicePreferences extends BasePreferenceFragment
        implements FolderPickerCallbacks, Preference.OnPreferenceClickListener {
    /** The task uuid */
    protected String uuid;
    /** Folder browser shown for each album key */
    final SparseArray<FolderBrowserFragment> fragments = new SparseArray<FolderBrowserFragment>();
    private Preference foldersPreference;

    /** Folder key to display name for one level; params: preference key, folder key (null at the top), path, refresh */
    protected Map loadAlbums(Activity activity, Object... params) throws ServiceException {
        return new HashMap();
    }

    /** True when the album names carry a type marker (" " group, "f" photo set) */
    protected boolean supportsAlbumList() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        uuid = getActivity().getIntent().getStringExtra(getString(R.string.tag_uuid));
        super.onCreate(savedInstanceState);
        for (int id : getAlbumIds()) {
            Preference album = findPreference(keyOf(id));
            if (album != null) {
                album.setOnPreferenceClickListener(this);
            }
        }
        getActivity().setResult(Activity.RESULT_OK, getActivity().getIntent());
    }

    /** Inflates the XML and moves every setting to its "<uuid>." key, loading the stored values. */
    @Override
    public void addPreferencesFromResource(int preferencesResId) {
        super.addPreferencesFromResource(preferencesResId);
        prefixKeys(getPreferenceScreen());
    }

    private void prefixKeys(PreferenceGroup group) {
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference preference = group.getPreference(i);
            if (preference instanceof PreferenceGroup) {
                prefixKeys((PreferenceGroup) preference);
            }
            if (preference.getKey() != null) {
                group.removePreference(preference);
                preference.setKey(uuid + "." + preference.getKey());
                group.addPreference(preference);
            }
        }
    }

    @Override
    protected String keyOf(int resId) {
        return uuid + "." + super.keyOf(resId);
    }

    /**
     * Binds the service's folders to monitor (foldersId), then, in the free version, disables the
     * settings of disabledIds and removes those of removedIds.
     */
    protected void addFolderPicker(int foldersId, int[] disabledIds, int[] removedIds) {
        foldersPreference = findPreference(keyOf(foldersId));
        if (foldersPreference != null) {
            foldersPreference.setOnPreferenceClickListener(this);
        }
        if (!isComplete) {
            for (int id : disabledIds) {
                Preference preference = findPreference(keyOf(id));
                if (preference != null) {
                    preference.setEnabled(false);
                }
            }
            removePreferences(removedIds);
        }
    }

    protected String getKey(int resId) {
        return getString(resId);
    }

    /** The stored value: "<uuid>.<key>", else "<credential>.<key>", else "<key>", else def */
    protected String getPref(int resId, String def) {
        String key = getString(resId);
        String credential = preferences.getString(uuid + ".credential", "");
        return preferences.getString(uuid + "." + key, preferences.getString(credential + "." + key,
                preferences.getString(key, def)));
    }

    protected String getPref(int resId) {
        return getPref(resId, null);
    }

    protected String getPref(Activity activity, int resId) {
        return getPref(resId, null);
    }

    protected String getPref(Activity activity, int resId, String def) {
        return getPref(resId, def);
    }

    protected long getLongPref(int resId, long def) {
        String key = getString(resId);
        String credential = preferences.getString(uuid + ".credential", "");
        return preferences.getLong(uuid + "." + key, preferences.getLong(credential + "." + key,
                preferences.getLong(key, def)));
    }

    protected String formatString(int resId, Object... args) {
        return getString(resId, args);
    }

    void showErrors(StringBuilder errors) {
        MessageDialogFragment dialog = new MessageDialogFragment(this);
        Bundle arguments = new Bundle();
        arguments.putCharSequence("msg", errors.toString());
        dialog.setArguments(arguments);
        dialog.show(((FragmentActivity) getActivity()).getSupportFragmentManager(), "1");
    }

    /** Index of the album key (with or without the "<uuid>." prefix) in getAlbumIds */
    int getAlbumIndex(Activity activity, String prefKey) {
        String key = prefKey.startsWith(uuid + ".") ? prefKey.substring(uuid.length() + 1) : prefKey;
        int[] albums = getAlbumIds();
        for (int i = 0; i < albums.length; i++) {
            if (getString(albums[i]).equals(key)) {
                return i;
            }
        }
        return 0;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        if (preference == foldersPreference) {
            Intent intent = new Intent(getActivity(), FoldersActivity.class);
            intent.putExtra("pref", uuid + "." + getString(R.string.pref_service_folders));
            intent.putExtra("isComplete", isComplete);
            intent.putExtra(getString(R.string.tag_name1), "Folders to Monitor");
            intent.putExtra(getString(R.string.actionbar_back_intent), getActivity().getIntent());
            startActivity(intent);
            return true;
        }
        FolderBrowserFragment browser = new FolderBrowserFragment();
        browser.setListener(this);
        browser.setPreference(preference);
        browser.setShowHeader(true);
        browser.setRefreshEnabled(true);
        browser.setPrefixedValues(supportsAlbumList());
        fragments.put(getAlbumIds()[getAlbumIndex(getActivity(), preference.getKey())], browser);
        FragmentManager manager = ((FragmentActivity) getActivity()).getSupportFragmentManager();
        manager.beginTransaction().add(android.R.id.content, browser).addToBackStack(null).commit();
        manager.executePendingTransactions();
        new RetrieveTask(this, getActivity()).execute(preference.getKey(), null, null, Boolean.TRUE);
        return true;
    }

    @Override
    public String getFolderTitle(Activity activity, Preference preference) {
        return String.valueOf(preference.getTitle());
    }

    /** Stores the path, then the key (they may share one key), and shows the path */
    @Override
    public void onFolderSelected(Activity activity, Preference preference, String key, String path) {
        int index = getAlbumIndex(activity, preference.getKey());
        preferences.edit().putString(keyOf(getAlbumPathIds()[index]), path).commit();
        preferences.edit().putString(keyOf(getAlbumIds()[index]), key).commit();
        preference.setSummary(path);
    }

    @Override
    public void onFolderNavigate(Activity activity, String preferenceKey, CharSequence folderKey, CharSequence path,
            boolean refresh) {
        new RetrieveTask(this, activity).execute(preferenceKey, folderKey, path, Boolean.valueOf(refresh));
    }
}

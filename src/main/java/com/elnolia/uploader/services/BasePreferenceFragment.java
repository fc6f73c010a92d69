package com.elnolia.uploader.services;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.db.AppPreferences;
import com.elnolia.uploader.util.Logger;

/**
 * Settings screen on the app preferences file: writes the defaults, inflates the XML and shows
 * each album choice's stored path as its summary. isComplete is the licence flag.
 */
public abstract class BasePreferenceFragment extends PreferenceFragment {
    protected final String logTag = getClass().getName();
    protected SharedPreferences preferences;
    protected boolean isComplete;

    protected abstract int getPreferencesXml();

    /** Writes default values, before the XML is inflated */
    protected abstract void initDefaults();

    /** Keys (R.string) of the album choices */
    protected abstract int[] getAlbumIds();

    /** Keys (R.string) of the paths shown for the album choices, index by index */
    protected abstract int[] getAlbumPathIds();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getPreferenceManager().setSharedPreferencesName(AppPreferences.FILE_NAME);
        preferences = AppPreferences.getPreferences(getActivity());
        isComplete = preferences.getBoolean(getString(R.string.pref_license), false);
        initDefaults();
        addPreferencesFromResource(getPreferencesXml());
        int[] albums = getAlbumIds();
        int[] paths = getAlbumPathIds();
        for (int i = 0; i < albums.length && i < paths.length; i++) {
            Preference album = findPreference(keyOf(albums[i]));
            if (album != null) {
                album.setSummary(preferences.getString(keyOf(paths[i]), ""));
            }
        }
    }

    /** The preference key of a resource: a string's value, or an id's name */
    protected String keyOf(int resId) {
        return "id".equals(getResources().getResourceTypeName(resId))
                ? getResources().getResourceEntryName(resId) : getString(resId);
    }

    private static boolean removeFrom(PreferenceGroup group, Preference preference) {
        if (group.removePreference(preference)) {
            return true;
        }
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            if (group.getPreference(i) instanceof PreferenceGroup
                    && removeFrom((PreferenceGroup) group.getPreference(i), preference)) {
                return true;
            }
        }
        return false;
    }

    /** Removes the preferences from whichever screen or category holds them */
    protected void removePreferences(int[] keyResIds) {
        for (int id : keyResIds) {
            Preference preference = findPreference(keyOf(id));
            if (preference != null) {
                removeFrom(getPreferenceScreen(), preference);
            }
        }
    }

    public void launchIntent(Intent intent) {
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Logger.logWarning(logTag, "No activity for " + intent);
        }
    }
}

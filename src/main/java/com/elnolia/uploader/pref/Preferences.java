/*
 * Settings screen built on BasePreferenceFragment from R.xml.preferences. On first run
 * initDefaults writes a full set of defaults; onCreate then tunes individual preferences and
 * strips options reserved for the complete version. Clicks on the folder list and the log location
 * open FoldersActivity and FileDialog for a result, and onActivityResult stores the log folder
 * FileDialog returns. Two checkbox toggles show an information dialog instead.
 */
package com.elnolia.uploader.pref;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.text.InputType;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.services.BasePreferenceFragment;
import com.elnolia.uploader.util.UploadUtils;

import java.io.File;

public class Preferences extends BasePreferenceFragment implements Preference.OnPreferenceClickListener {
    @Override
    protected int[] getAlbumIds() {
        return new int[0];
    }

    @Override
    protected int getPreferencesXml() {
        return R.xml.preferences;
    }

    @Override
    protected int[] getAlbumPathIds() {
        return new int[0];
    }

    @Override
    protected void initDefaults() {
        // The notification-service key serves as a first-run marker: defaults are written only
        // while it is absent, all in one commit, so later runs keep the user's values.
        if (!this.preferences.contains(getString(R.string.pref_notification_service))) {
            SharedPreferences.Editor editor = this.preferences.edit();
            editor.putBoolean(getString(R.string.pref_notification_service), true);
            editor.putBoolean(getString(R.string.pref_notification_upload), true);
            editor.putBoolean(getString(R.string.pref_filetype_all), false);
            editor.putBoolean(getString(R.string.pref_filetype_image), true);
            editor.putBoolean(getString(R.string.pref_filetype_video), false);
            editor.putBoolean(getString(R.string.pref_lowmemory), false);
            editor.putBoolean(getString(R.string.pref_lowmemory_alert), false);
            editor.putInt(getString(R.string.pref_upload_delay), 10);
            editor.putBoolean(getString(R.string.pref_geotag_gps), true);
            editor.putInt(getString(R.string.pref_geotag_timeout), 60);
            editor.putBoolean(getString(R.string.pref_geotag_gps_network), true);
            editor.putBoolean(getString(R.string.pref_geotag_rewrite), false);
            editor.putBoolean(getString(R.string.pref_network_wifi), false);
            editor.putInt(getString(R.string.pref_network_delay_error), 120);
            // Retries and battery level are SliderPreferences, which persist ints, so their
            // defaults are stored as ints too.
            editor.putInt(getString(R.string.pref_network_retries_error), 3);
            editor.putBoolean(getString(R.string.pref_battery), false);
            editor.putInt(getString(R.string.pref_battery_level), 20);
            editor.putString(getString(R.string.pref_logfile_location), getActivity().getExternalFilesDir(null).getAbsolutePath());
            // Log size is kept as a string because its preference is an EditTextPreference, which
            // stores text.
            editor.putString(getString(R.string.pref_logsize), "1000");
            editor.putString(getString(R.string.pref_service_folders), UploadUtils.findImageDirectory(null));
            editor.commit();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request code 2 is the log folder chooser started in onPreferenceClick. The chosen
        // folder arrives in the "RESULT_PATH" extra.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            Preference preference = findPreference(getString(R.string.pref_logfile_location));
            preference.getEditor().putString(preference.getKey(), data.getStringExtra("RESULT_PATH")).commit();
        }
        // Every result, including request 1 from the folders screen, still reaches the base class;
        // request 1 gets no handling of its own here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Reports OK with the launching intent as soon as the screen is created, so the
        // caller sees success however the screen is left. The log size takes digits only.
        getActivity().setResult(Activity.RESULT_OK, getActivity().getIntent());
        ((EditTextPreference) findPreference(getString(R.string.pref_logsize))).getEditText().setInputType(InputType.TYPE_CLASS_NUMBER);
        ((SliderPreference) findPreference(getString(R.string.pref_network_retries_error))).setMaxValue(10);
        ((SliderPreference) findPreference(getString(R.string.pref_battery_level))).setMaxValue(100);
        // All three listeners route to onPreferenceClick, which tells the preferences apart by
        // identity or key.
        findPreference("folders").setOnPreferenceClickListener(this);
        findPreference(getString(R.string.pref_logfile_location)).setOnPreferenceClickListener(this);
        findPreference(getString(R.string.pref_notification_service)).setOnPreferenceClickListener(this);
        // The summary names a log file inside the app's external files directory, while the value
        // initDefaults stores is that directory itself.
        findPreference(getString(R.string.pref_logfile_location)).setSummary(new File(getActivity().getExternalFilesDir(null), "autouploader.log").getAbsolutePath());
        // In the complete version the geotag-rewrite toggle also gets the listener and nothing is
        // removed; otherwise the removal below drops those keys, so the rewrite check in
        // onPreferenceClick cannot match.
        if (isComplete) {
            findPreference(getString(R.string.pref_geotag_rewrite)).setOnPreferenceClickListener(this);
            return;
        }
        // Options not available without the complete version
        removePreferences(new int[]{R.string.pref_lowmemory, R.string.pref_lowmemory_alert, R.string.pref_filetype_all, R.string.pref_filetype_image, R.string.pref_filetype_video, R.string.pref_geotag_gps_network, R.string.pref_geotag_rewrite, R.string.pref_network_retries_error, R.string.pref_network_wifi, R.string.pref_network_selected_wifi_list, R.string.pref_battery, R.string.pref_battery_level});
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        int messageId = 0;
        // A checkbox toggles before this listener runs, so isChecked is the new state: the rewrite
        // warning appears when it is switched on, the notification warning when the service notice
        // is switched off.
        if (preference == findPreference(getString(R.string.pref_geotag_rewrite)) && ((CheckBoxPreference) preference).isChecked()) {
            messageId = R.string.pref_geotag_rewrite_exif_dialog;
        } else if (preference == findPreference(getString(R.string.pref_notification_service)) && !((CheckBoxPreference) preference).isChecked()) {
            messageId = R.string.pref_service_notification_dialog;
        } else if (preference == findPreference("folders")) {
            Intent intent = new Intent(getActivity(), FoldersActivity.class);
            intent.putExtra("pref", getString(R.string.pref_service_folders));
            intent.putExtra("isComplete", this.isComplete);
            intent.putExtra(getString(R.string.tag_name1), "Folders to Monitor");
            intent.putExtra(getString(R.string.actionbar_back_intent), getActivity().getIntent());
            startActivityForResult(intent, 1);
        } else if (preference.getKey().equals(getString(R.string.pref_logfile_location))) {
            Intent intent2 = new Intent(getActivity().getApplicationContext(), FileDialog.class);
            intent2.putExtra("allowFiles", false);
            intent2.putExtra("title", "Log File Location");
            startActivityForResult(intent2, 2);
        }
        // Only the two checkbox cases set a message; the activity launches and unmatched clicks
        // end here.
        if (messageId == 0) {
            return false;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(preference.getContext());
        // Not cancelable, so back or an outside touch cannot dismiss it; OK has no listener and
        // just closes it.
        builder.setTitle(getString(R.string.app_name)).setIcon(R.drawable.icon).setCancelable(false).setMessage(messageId).setPositiveButton(getString(android.R.string.ok), null);
        if (messageId == R.string.pref_service_notification_dialog) {
            // Only the notification warning adds a second button, handled by FaqClickListener.
            builder.setNegativeButton(R.string.more_info, new FaqClickListener(this));
        }
        builder.show();
        // Every path returns false, so the click is never reported as consumed.
        return false;
    }
}

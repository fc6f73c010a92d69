/*
 * Drives the general settings screen as a user would. open() starts a ServiceFlow, selects the
 * Settings menu item on its main activity, builds the PreferenceActivity from the intent that
 * started, and keeps the fragment in the content view in settings, which find() and the tests
 * read. Folder and log location choices go through a FileDialog built from the started intent, and
 * pickFolder answers it with a long press on a row. Dialog preferences are opened by calling
 * DialogPreference's protected showDialog through reflection. Their positive button is clicked and
 * the main looper idled before flow.prefs is read.
 */
package com.elnolia.uploader.pref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.ServiceFlow;
import com.elnolia.uploader.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    /**
     * Set by each call to open; a second call in one test replaces it, as
     * freeVersionKeepsOnlyTheBasicOptions does.
     */
    private ServiceFlow flow;
    /**
     * find and every test read this fragment, so open must run before them.
     */
    private Preferences settings;

    /** Menu Settings of Main: the general settings screen */
    private Preferences open(boolean purchased) throws Exception {
        flow = new ServiceFlow(purchased);
        // The menu item has to start the settings activity for a result; the next line reads that
        // pending start and would get null if nothing had been started.
        flow.main.onOptionsItemSelected(new RoboMenuItem(R.id.menuSettings));
        Intent intent = shadowOf(flow.main).getNextStartedActivityForResult().intent;
        // setup() takes the activity through create, start and resume, so its fragment is attached
        // before it is looked up.
        PreferenceActivity activity = Robolectric.buildActivity(PreferenceActivity.class, intent).setup().get();
        settings = (Preferences) activity.getFragmentManager().findFragmentById(android.R.id.content);
        return settings;
    }

    /**
     * Turns a string resource id into the preference key, so tests name keys by resource instead
     * of by literal.
     */
    private Preference find(int key) {
        return settings.findPreference(ServiceFlow.string(key));
    }

    private static void click(Preference preference) {
        // Calls the registered listener directly, without the checkbox's own toggle; a preference
        // with no click listener fails here with a NullPointerException.
        preference.getOnPreferenceClickListener().onPreferenceClick(preference);
    }

    /** FileDialog as the started activity, with a long press on the folder's row */
    private static Intent pickFolder(Intent request, String name) {
        FileDialog dialog = Robolectric.buildActivity(FileDialog.class, request).setup().get();
        // The named row must be listed, which is why the tests create the folder on external
        // storage before browsing.
        ServiceFlow.pick((ViewGroup) dialog.findViewById(R.id.folderlist), name);
        // Whatever FileDialog set as its result is handed back unchanged to the caller.
        return shadowOf(dialog).getResultIntent();
    }

    @Test
    public void foldersToMonitorAreAddedAndRemoved() throws Exception {
        open(false);
        File pictures = new File(Environment.getExternalStorageDirectory(), "Pictures");
        pictures.mkdirs();
        click(settings.findPreference("folders"));
        Intent intent = shadowOf(settings.getActivity()).getNextStartedActivityForResult().intent;
        FoldersActivity folders = Robolectric.buildActivity(FoldersActivity.class, intent).setup().get();
        folders.onOptionsItemSelected(new RoboMenuItem(R.id.add));
        Intent browse = shadowOf(folders).getNextStartedActivityForResult().intent;
        // Returns the picked folder to FoldersActivity as a RESULT_OK answer to the browse
        // request; the folders preference then holds its absolute path alone.
        shadowOf(folders).receiveResult(browse, android.app.Activity.RESULT_OK, pickFolder(browse, "Pictures"));
        assertEquals(pictures.getAbsolutePath(), flow.prefs.getString(ServiceFlow.string(R.string.pref_service_folders), null));
        // The folder list is the first child of the content view; checking row 0 selects the only
        // folder for the delete action.
        ListView rows = (ListView) ((ViewGroup) folders.findViewById(android.R.id.content)).getChildAt(0);
        rows.setItemChecked(0, true);
        folders.onOptionsItemSelected(new RoboMenuItem(R.id.del));
        // Removing the last folder leaves an empty string rather than no value, so the null
        // default would not match.
        assertEquals("", flow.prefs.getString(ServiceFlow.string(R.string.pref_service_folders), null));
    }

    @Test
    public void logLocationIsChosenWithTheFileDialog() throws Exception {
        open(false);
        File logs = new File(Environment.getExternalStorageDirectory(), "Logs");
        logs.mkdirs();
        click(find(R.string.pref_logfile_location));
        Intent browse = shadowOf(settings.getActivity()).getNextStartedActivityForResult().intent;
        // The result goes straight to the fragment's onActivityResult with request code 2, not
        // through the activity.
        settings.onActivityResult(2, android.app.Activity.RESULT_OK, pickFolder(browse, "Logs"));
        assertEquals(logs.getAbsolutePath(), flow.prefs.getString(ServiceFlow.string(R.string.pref_logfile_location), null));
    }

    @Test
    public void sliderShowsTheStoredValueAndStoresTheNewOne() throws Exception {
        open(false);
        SliderPreference delay = (SliderPreference) find(R.string.pref_upload_delay);
        // showDialog is protected on DialogPreference, so reflection opens the dialog without a
        // view to click.
        Method show = android.preference.DialogPreference.class.getDeclaredMethod("showDialog", android.os.Bundle.class);
        show.setAccessible(true);
        // The cast to Object passes null as the one Bundle argument instead of as the varargs
        // array.
        show.invoke(delay, (Object) null);
        AlertDialog dialog = (AlertDialog) delay.getDialog();
        // The -1 default makes the check fail if no delay is stored at all.
        assertEquals(String.valueOf(flow.prefs.getInt(ServiceFlow.string(R.string.pref_upload_delay), -1)),
                ((TextView) dialog.findViewById(R.id.currentValue)).getText().toString());
        // Simulates the user moving the slider to 30; passing null for the seek bar works only
        // while the listener ignores that argument.
        delay.onProgressChanged(null, 30, true);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets work posted by the button click run before the stored value is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(30, flow.prefs.getInt(ServiceFlow.string(R.string.pref_upload_delay), 0));
    }

    @Test
    public void chosenWifiNetworksAreStoredAsTheMonitorReadsThem() throws Exception {
        WifiManager wifi = (WifiManager) TestApp.app().getSystemService(android.content.Context.WIFI_SERVICE);
        // SSIDs are added in quotes, the way configured networks hold them, while the list is
        // expected to show Home without quotes.
        for (String ssid : new String[]{"\"Home\"", "\"Office\""}) {
            WifiConfiguration network = new WifiConfiguration();
            network.SSID = ssid;
            wifi.addNetwork(network);
        }
        // The networks are configured before the screen and its dialog are built.
        open(true);
        ListPreferenceMultiSelect networks = (ListPreferenceMultiSelect) find(R.string.pref_network_selected_wifi_list);
        Method show = android.preference.DialogPreference.class.getDeclaredMethod("showDialog", android.os.Bundle.class);
        show.setAccessible(true);
        show.invoke(networks, (Object) null);
        AlertDialog dialog = (AlertDialog) networks.getDialog();
        assertEquals("Home", dialog.getListView().getAdapter().getItem(0).toString());
        shadowOf(dialog).clickOnItem(0);
        shadowOf(dialog).clickOnItem(1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        String stored = flow.prefs.getString(ServiceFlow.string(R.string.pref_network_selected_wifi_list), "");
        // Both entry values are stored in list order, joined by a single pipe.
        assertEquals(networks.getEntryValues()[0] + "|" + networks.getEntryValues()[1], stored);
    }

    @Test
    public void checkBoxWarningsAppear() throws Exception {
        open(true);
        CheckBoxPreference notification = (CheckBoxPreference) find(R.string.pref_notification_service);
        // Each checkbox is put into a fixed state before the click, since the listener's warning
        // depends on that state.
        notification.setChecked(false);
        click(notification);
        assertEquals(ServiceFlow.string(R.string.pref_service_notification_dialog),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        CheckBoxPreference rewrite = (CheckBoxPreference) find(R.string.pref_geotag_rewrite);
        rewrite.setChecked(true);
        click(rewrite);
        assertEquals(ServiceFlow.string(R.string.pref_geotag_rewrite_exif_dialog),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    @Test
    public void freeVersionKeepsOnlyTheBasicOptions() throws Exception {
        open(false);
        // find returns null for options that the free screen does not show.
        assertNull(find(R.string.pref_battery_level));
        assertNull(find(R.string.pref_network_wifi));
        assertNotNull(find(R.string.pref_upload_delay));
        // Reopening with purchased true replaces flow and settings, so the later checks look at a
        // fresh screen.
        open(true);
        assertNotNull(find(R.string.pref_battery_level));
        assertNotNull(find(R.string.pref_network_wifi));
    }
}

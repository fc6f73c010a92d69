/*
 * Checks what the main screen offers on a fresh start with no monitor service: two tabs and the
 * add and settings menu items. It also follows the add item into the list of service types, and
 * the settings item into the general preferences screen. Each test gets a fresh database and a new
 * Main from the setup method.
 */
package com.elnolia.uploader.layout;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.Menu;
import android.widget.ListView;
import android.widget.TextView;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.TestApp;
import com.elnolia.uploader.pref.PreferenceActivity;
import com.elnolia.uploader.pref.Preferences;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
    private Main main;

    /**
     * Runs before each test: it clears the database singleton, leaves the monitor unbindable, and
     * only then builds Main, so the activity starts against that state.
     */
    @Before
    public void start() throws Exception {
        TestApp.reset();
        TestApp.noMonitor();
        main = Robolectric.buildActivity(Main.class).setup().get();
    }

    /**
     * Tabs use a custom view, so the title is read from its android.R.id.title child and not from
     * the tab's own text.
     */
    private String tabTitle(int index) {
        return ((TextView) main.getSupportActionBar().getTabAt(index).getCustomView()
                .findViewById(android.R.id.title)).getText().toString();
    }

    @Test
    public void startShowsTabsAndMenu() {
        assertEquals(2, main.getSupportActionBar().getTabCount());
        assertEquals("SERVICES", tabTitle(0));
        assertEquals("CREDENTIALS", tabTitle(1));
        Menu menu = shadowOf(main).getOptionsMenu();
        assertTrue(menu.findItem(R.id.MainAddService).isVisible());
        assertTrue(menu.findItem(R.id.menuSettings).isVisible());
    }

    @Test
    public void addListsTheServiceTypes() {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.MainAddService));
        // Main starts the add screen for a result; the test builds it from that same intent.
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        NewActivity add = Robolectric.buildActivity(NewActivity.class, intent).setup().get();
        ListView list = (ListView) add.findViewById(R.id.listView2);
        assertEquals(18, list.getAdapter().getCount());
    }

    @Test
    public void settingsOpensTheGeneralSettings() {
        main.onOptionsItemSelected(new RoboMenuItem(R.id.menuSettings));
        Intent intent = shadowOf(main).getNextStartedActivityForResult().intent;
        // The settings intent names the fragment class to show under the tag_pref key.
        // PreferenceActivity places it in android.R.id.content, where the two preferences are
        // looked up.
        assertEquals(Preferences.class, intent.getSerializableExtra(main.getString(R.string.tag_pref)));
        PreferenceActivity settings = Robolectric.buildActivity(PreferenceActivity.class, intent).setup().get();
        Preferences screen = (Preferences) settings.getFragmentManager().findFragmentById(android.R.id.content);
        assertNotNull(screen.findPreference("folders"));
        assertNotNull(screen.findPreference(main.getString(R.string.pref_logfile_location)));
    }
}

package com.elnolia.uploader.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.backup.BackupHelper;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.TestApp;
import com.elnolia.uploader.db.AppPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BackupAgentTest {
    /**
     * Robolectric has no backup transport nor the native file helper that copies the file, so
     * this checks what the system would be handed: the agent of the manifest, and the file its
     * helper copies, which is the one the app's settings are written to.
     */
    @Test
    public void theAgentOfTheManifestBacksUpTheSettingsFile() throws Exception {
        assertEquals(BackupAgent.class.getName(), TestApp.app().getApplicationInfo().backupAgentName);
        BackupAgent agent = Robolectric.buildBackupAgent(BackupAgent.class).create().get();
        Map<String, BackupHelper> helpers = ReflectionHelpers.getField(ReflectionHelpers.getField(agent, "mDispatcher"), "mHelpers");
        String[] files = ReflectionHelpers.getField(helpers.get("prefs"), "mPrefGroups");
        AppPreferences.getPreferences(TestApp.app()).edit().putInt(TestApp.app().getString(R.string.pref_upload_delay), 42).commit();
        File written = new File(TestApp.app().getDataDir(), "shared_prefs/" + files[0] + ".xml");
        assertTrue(written.exists());
    }
}

/*
 * Tests MonitorService on its own, without ServiceFlow. setUp resets the app, creates a DCIM
 * folder in the app's files directory, and stores DropboxUploader as the class for account key svc
 * and that folder as the folder to watch. The first test starts the monitor for svc, writes a file
 * and delivers CLOSE_WRITE to that folder's FolderWatcher. It then expects the picture counted as
 * pending and an UploaderService start carrying the file path and svc. The second test stores an
 * empty folder list and expects the alert the monitor records.
 */
package com.elnolia.uploader.service;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.FileObserver;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.TestApp;
import com.elnolia.uploader.db.AppPreferences;
import com.elnolia.uploader.db.GeotagDatabase;
import com.elnolia.uploader.services.dropbox.DropboxUploader;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MonitorServiceTest {
    private File folder;

    @Before
    public void setUp() throws Exception {
        // Runs first, so the folder and preferences below are written into the freshly reset app.
        TestApp.reset();
        folder = new File(TestApp.app().getFilesDir(), "DCIM");
        folder.mkdirs();
        AppPreferences.getPreferences(TestApp.app()).edit()
                .putString("svc.class", DropboxUploader.class.getName())
                .putString(TestApp.app().getString(R.string.pref_service_folders), folder.getPath())
                .commit();
    }

    @Test
    public void newPictureIsQueuedAndSentToTheUploader() throws Exception {
        Intent start = new Intent(TestApp.app(), MonitorService.class)
                .putExtra("servicesKey", new String[]{"svc"}).putExtra("servicesState", new int[]{2});
        // create and startCommand (flags 0, start id 1) set up folderObservers, which the event
        // below needs.
        MonitorService monitor = Robolectric.buildService(MonitorService.class, start).create().startCommand(0, 1).get();
        File photo = new File(folder, "photo.jpg");
        FileOutputStream out = new FileOutputStream(photo);
        out.write(new byte[]{1, 2, 3});
        out.close();
        // Robolectric's FileObserver reports no CLOSE_WRITE, so the test delivers the kernel's event.
        ((FolderWatcher) monitor.folderObservers.get(folder.getPath())).onEvent(FileObserver.CLOSE_WRITE, photo.getName());

        GeotagDatabase db = GeotagDatabase.getInstance(TestApp.app());
        // The picture is counted as pending before any upload runs.
        assertEquals(1, db.getPendingCount("svc"));
        Intent upload;
        // Skips service starts without a file extra; upload ends null if none carries one.
        do {
            upload = shadowOf(TestApp.app()).getNextStartedService();
        } while (upload != null && !upload.hasExtra("file"));
        assertEquals(UploaderService.class.getName(), upload.getComponent().getClassName());
        assertEquals(photo.getPath(), upload.getStringExtra("file"));
        assertEquals("svc", upload.getStringExtra("service"));
    }

    @Test
    public void noFolderToWatchLeavesAnAlert() throws Exception {
        AppPreferences.getPreferences(TestApp.app()).edit()
                .putString(TestApp.app().getString(R.string.pref_service_folders), "").commit();
        Intent start = new Intent(TestApp.app(), MonitorService.class)
                .putExtra("servicesKey", new String[]{"svc"}).putExtra("servicesState", new int[]{2});
        Robolectric.buildService(MonitorService.class, start).create().startCommand(0, 1);
        // The alert is read back from the database's alert list.
        assertEquals("You must define a folder to monitor in settings.",
                GeotagDatabase.getInstance(TestApp.app()).getAlerts().get(0).get("message"));
    }
}

/*
 * Drives the Dropbox sign-in, settings, upload and error paths end to end through a ServiceFlow
 * helper and the server it exposes as flow.server. Each test first calls signIn, which builds a
 * fresh ServiceFlow and returns the new service's uuid. Later steps read and write preferences
 * under keys made of that uuid, a dot and a resource string. Failures are checked through the
 * alerts and pending counts in flow.db.
 */
package com.elnolia.uploader.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.ServiceFlow;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class DropboxTest {
    private ServiceFlow flow;

    /**
     * Signs in without the purchased flag; only the settings test passes true.
     */
    private String signIn() throws Exception {
        return signIn(false);
    }

    /**
     * Replaces flow on every call, so each test works on its own ServiceFlow and its own uuid.
     */
    private String signIn(boolean purchased) throws Exception {
        flow = new ServiceFlow(purchased);
        return flow.dropbox();
    }

    @Test
    public void signInAddsTheServiceCard() throws Exception {
        String uuid = signIn();
        assertEquals("Test User", flow.cardName(uuid));
    }

    @Test
    public void settingsListTheServerFoldersAndSaveTheChoice() throws Exception {
        String uuid = signIn(true);
        flow.server.folder("dropbox", "Trips");
        // Browses the album setting for this uuid and picks Trips; the saved value is the path
        // /Trips, not the bare name that was picked.
        ServiceFlow.pick(ServiceFlow.browse(flow.settings(uuid), R.string.dropbox_album, uuid), "Trips");
        assertEquals("/Trips", flow.prefs.getString(uuid + "." + ServiceFlow.string(R.string.dropbox_album), null));
    }

    @Test
    public void newPictureReachesTheChosenFolder() throws Exception {
        String uuid = signIn();
        // Writes the folder choice straight to prefs, skipping the settings screen, so the upload
        // targets Trips.
        flow.prefs.edit().putString(uuid + "." + ServiceFlow.string(R.string.dropbox_album), "/Trips").commit();
        byte[] picture = {(byte) 0xFF, (byte) 0xD8, 1, 2, 3};
        flow.upload("photo.jpg", picture, flow.server.file("dropbox", "Trips/photo.jpg"));
        assertArrayEquals(picture, Files.readAllBytes(flow.server.file("dropbox", "Trips/photo.jpg").toPath()));
    }

    @Test
    public void refusedTokenBecomesAnAlertOnTheCard() throws Exception {
        String uuid = signIn();
        // Makes the server refuse the stored token; one upload then leaves exactly one alert
        // carrying the server's text.
        flow.server.revoke("dropbox");
        assertEquals(1, flow.alertsAfterUpload(uuid, "photo.jpg"));
        Map<String, Object> alert = flow.db.getAlerts().get(0);
        assertTrue(alert.get("message").toString().contains("Invalid or expired token"));
    }

    @Test
    public void serverErrorPageBecomesAnAlertOnTheCard() throws Exception {
        String uuid = signIn();
        flow.prefs.edit().putString(uuid + "." + ServiceFlow.string(R.string.dropbox_album), "/Trips").commit();
        // A file where the folder should be: the server fails to keep the upload
        flow.server.folder("dropbox", "");
        // Trips now exists as an empty file, so writing Trips/photo.jpg fails on the server; the
        // root folder created just before gives that file a parent.
        Files.write(flow.server.file("dropbox", "Trips").toPath(), new byte[0]);
        assertEquals(1, flow.alertsAfterUpload(uuid, "photo.jpg"));
        // The failed picture is kept: one item stays pending for this uuid next to the alert.
        assertEquals(1, flow.db.getPendingCount(uuid));
    }
}

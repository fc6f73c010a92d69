/*
 * Tests the Google Drive uploader. signIn goes through DriveAuthenticate with a code issued by
 * flow.server and returns the account uuid. The tests check the card name, choosing a server
 * folder, an upload into a named folder, and refreshing an expired token before each of two
 * uploads. A last test revokes access before the folder list is fetched and expects the error in
 * the dialog that replaces the progress message.
 */
package com.elnolia.uploader.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.preference.Preference;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.ServiceFlow;
import com.elnolia.uploader.TestApp;
import com.elnolia.uploader.services.drive.DriveAuthenticate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DriveTest {
    private ServiceFlow flow;

    private String signIn(boolean purchased) throws Exception {
        flow = new ServiceFlow(purchased);
        DriveAuthenticate signIn = flow.add("Google Drive", DriveAuthenticate.class);
        ServiceFlow.page(signIn);
        ServiceFlow.redirect(signIn, "http://localhost/?code=" + flow.server.issueCode("google") + "&scope=drive");
        return flow.finish(signIn);
    }

    @Test
    public void signInAddsTheServiceCard() throws Exception {
        String uuid = signIn(false);
        assertEquals("Test User", flow.cardName(uuid));
    }

    @Test
    public void settingsListTheServerFoldersAndSaveTheChoice() throws Exception {
        String uuid = signIn(true);
        flow.server.folder("drive", "Trips");
        flow.chooseFolder(uuid, R.string.drive_album, "Trips");
        assertEquals("Trips", flow.prefs.getString(uuid + "." + ServiceFlow.string(R.string.drive_album), null));
    }

    @Test
    public void newPictureReachesTheChosenFolder() throws Exception {
        String uuid = signIn(false);
        // No Trips folder is created on the server first, yet the upload must end in
        // Trips/photo.jpg.
        flow.prefs.edit().putString(uuid + "." + ServiceFlow.string(R.string.drive_album), "Trips").commit();
        byte[] picture = {(byte) 0xFF, (byte) 0xD8, 7, 8, 9};
        flow.upload("photo.jpg", picture, flow.server.file("drive", "Trips/photo.jpg"));
        assertArrayEquals(picture, Files.readAllBytes(flow.server.file("drive", "Trips/photo.jpg").toPath()));
    }

    @Test
    public void expiredTokenIsRefreshedBeforeEachUpload() throws Exception {
        String uuid = signIn(false);
        String expires = flow.credentialKey(uuid, R.string.drive_auth_access_token_expires);
        // An expiry of 0 forces a refresh before the first upload.
        flow.prefs.edit().putLong(expires, 0).commit();
        flow.upload("photo.jpg", new byte[]{1}, flow.server.file("drive", "photo.jpg"));
        // The refresh answer holds no new refresh token; the stored one serves again
        flow.prefs.edit().putLong(expires, 0).commit();
        flow.upload("second.jpg", new byte[]{2}, flow.server.file("drive", "second.jpg"));
    }

    @Test
    public void refusedFolderListingShowsTheError() throws Exception {
        String uuid = signIn(true);
        // Access is revoked before the settings open, so the folder listing is refused.
        flow.server.revoke("google");
        ServicePreferences settings = flow.settings(uuid);
        Preference album = settings.findPreference(uuid + "." + ServiceFlow.string(R.string.drive_album));
        album.getOnPreferenceClickListener().onPreferenceClick(album);
        // While the listing runs, the dialog's message starts with "Retrieving"; waiting for any
        // other message catches the error that follows.
        TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Retrieving"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The message is a fixed prefix followed by the server's refusal.
        assertEquals("Error updating the album list: Unauthorized", shadowOf(dialog).getMessage().toString());
    }
}

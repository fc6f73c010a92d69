/*
 * Drives the Picasa sign-in, album setting, upload metadata, token refresh and album-listing error
 * through ServiceFlow. signIn loads the sign-in page and redirects with an authorization code that
 * flow.server issues for google, and finish returns the uuid. Album and tags are per-service keys
 * prefixed by that uuid; the description key has no prefix.
 */
package com.elnolia.uploader.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.preference.Preference;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.ServiceFlow;
import com.elnolia.uploader.TestApp;
import com.elnolia.uploader.services.picasa.PicasaAuthenticate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class PicasaTest {
    private ServiceFlow flow;

    private String signIn(boolean purchased) throws Exception {
        flow = new ServiceFlow(purchased);
        PicasaAuthenticate signIn = flow.add("Picasa", PicasaAuthenticate.class);
        // Loads the sign-in page before the redirect; its URL is not used.
        ServiceFlow.page(signIn);
        ServiceFlow.redirect(signIn, "http://localhost/?code=" + flow.server.issueCode("google") + "&scope=picasa");
        return flow.finish(signIn);
    }

    @Test
    public void signInAddsTheServiceCard() throws Exception {
        String uuid = signIn(false);
        assertEquals("Test User", flow.cardName(uuid));
    }

    @Test
    public void settingsListTheServerAlbumsAndSaveTheChoice() throws Exception {
        String uuid = signIn(true);
        flow.server.folder("picasa", "Trips");
        flow.chooseFolder(uuid, R.string.picasa_album, "Trips");
        assertEquals("Trips", flow.prefs.getString(uuid + "." + ServiceFlow.string(R.string.picasa_album), null));
    }

    @Test
    public void newPictureReachesTheChosenAlbumWithItsTags() throws Exception {
        String uuid = signIn(false);
        flow.prefs.edit().putString(uuid + "." + ServiceFlow.string(R.string.picasa_album), "Trips")
                .putString(uuid + "." + ServiceFlow.string(R.string.picasa_tags), "sea,sun")
                .putString(ServiceFlow.string(R.string.picasa_description), "Sun & sea").commit();
        byte[] picture = {(byte) 0xFF, (byte) 0xD8, 14, 15};
        flow.upload("photo.jpg", picture, flow.server.file("picasa", "Trips/photo.jpg"));
        assertArrayEquals(picture, Files.readAllBytes(flow.server.file("picasa", "Trips/photo.jpg").toPath()));
        // The description arrives with the upload as summary; the tags are not there yet, so
        // runServices waits until tag reads sea,sun.
        assertEquals("Sun & sea", flow.server.meta("picasa", "Trips/photo.jpg").get("summary"));
        flow.runServices(() -> "sea,sun".equals(flow.server.meta("picasa", "Trips/photo.jpg").get("tag")));
    }

    @Test
    public void refusedTokenIsRefreshedAndTheUploadRetried() throws Exception {
        String uuid = signIn(false);
        String token = flow.credentialKey(uuid, R.string.picasa_auth_access_token);
        String old = flow.prefs.getString(token, null);
        // Revoking the google grant makes the server refuse the access token; the upload still
        // lands and the token key ends with a new value.
        flow.server.revoke("google");
        // With no album set, the file is expected under default.
        flow.upload("photo.jpg", new byte[]{1}, flow.server.file("picasa", "default/photo.jpg"));
        assertNotEquals(old, flow.prefs.getString(token, null));
    }

    @Test
    public void refusedAlbumListingShowsTheError() throws Exception {
        String uuid = signIn(true);
        flow.server.revoke("google");
        ServicePreferences settings = flow.settings(uuid);
        Preference album = settings.findPreference(uuid + "." + ServiceFlow.string(R.string.picasa_album));
        // Calls the click listener directly instead of clicking on screen.
        album.getOnPreferenceClickListener().onPreferenceClick(album);
        // The dialog first shows a message starting with Retrieving; waiting until it changes
        // gives the final error text.
        TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && !shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString().startsWith("Retrieving"));
        assertEquals("Error updating the album list: Forbidden",
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }
}

/*
 * Tests the DeviantArt uploader. signIn goes through DeviantArtAuthenticate with a code issued by
 * flow.server and returns the account uuid. The settings test checks that the folders preference
 * opens FoldersActivity on the account's own folder list. An upload with no folder set lands at
 * the server root. A token that has expired and been revoked is replaced before the upload. A
 * refused upload leaves one alert.
 */
package com.elnolia.uploader.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.Preference;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.ServiceFlow;
import com.elnolia.uploader.pref.FoldersActivity;
import com.elnolia.uploader.services.deviantart.DeviantArtAuthenticate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class DeviantArtTest {
    private ServiceFlow flow;

    private String signIn(boolean purchased) throws Exception {
        flow = new ServiceFlow(purchased);
        DeviantArtAuthenticate signIn = flow.add("deviantART", DeviantArtAuthenticate.class);
        ServiceFlow.page(signIn);
        ServiceFlow.redirect(signIn, "http://photo-sync.example/oauth?code=" + flow.server.issueCode("deviantart") + "&state=1");
        return flow.finish(signIn);
    }

    @Test
    public void signInAddsTheServiceCard() throws Exception {
        String uuid = signIn(false);
        assertEquals("tester", flow.cardName(uuid));
    }

    @Test
    public void settingsOpenTheFoldersOfTheService() throws Exception {
        String uuid = signIn(true);
        ServicePreferences settings = flow.settings(uuid);
        // This key is written as a literal, unlike the album keys built from resources in the
        // other service tests.
        Preference folders = settings.findPreference(uuid + ".deviantart_folders");
        folders.getOnPreferenceClickListener().onPreferenceClick(folders);
        // Started with a plain start rather than for a result, so getNextStartedActivity reads it.
        Intent intent = shadowOf(settings.getActivity()).getNextStartedActivity();
        assertEquals(FoldersActivity.class.getName(), intent.getComponent().getClassName());
        // The pref extra names the preference FoldersActivity edits: uuid, a dot, then the general
        // folders key.
        assertEquals(uuid + "." + ServiceFlow.string(R.string.pref_service_folders), intent.getStringExtra("pref"));
    }

    @Test
    public void newPictureReachesTheStash() throws Exception {
        signIn(false);
        byte[] picture = {(byte) 0xFF, (byte) 0xD8, 22, 23};
        // No folder is chosen, so the file is expected at the server root.
        flow.upload("photo.jpg", picture, flow.server.file("deviantart", "photo.jpg"));
        assertArrayEquals(picture, Files.readAllBytes(flow.server.file("deviantart", "photo.jpg").toPath()));
    }

    @Test
    public void expiredTokenIsRefreshedBeforeTheUpload() throws Exception {
        String uuid = signIn(false);
        String token = flow.credentialKey(uuid, R.string.deviantart_token);
        String old = flow.prefs.getString(token, null);
        // The old token is revoked and its expiry set to 0; the check only compares the stored
        // token before and after the upload.
        flow.server.revoke("deviantart");
        flow.prefs.edit().putLong(flow.credentialKey(uuid, R.string.deviantart_token_expires), 0).commit();
        flow.upload("photo.jpg", new byte[]{1}, flow.server.file("deviantart", "photo.jpg"));
        assertNotEquals(old, flow.prefs.getString(token, null));
    }

    @Test
    public void refusedUploadBecomesAnAlertOnTheCard() throws Exception {
        String uuid = signIn(false);
        flow.server.revoke("deviantart");
        assertEquals(1, flow.alertsAfterUpload(uuid, "photo.jpg"));
        // The alert puts the service name and the server's refusal on separate lines.
        assertEquals("deviantART\nUnauthorized", flow.db.getAlerts().get(0).get("message"));
    }
}

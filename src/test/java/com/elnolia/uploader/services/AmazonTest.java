/*
 * Tests the Amazon Cloud Drive uploader. signIn adds it through ServiceFlow, loads the sign-in
 * page, redirects with a code issued by flow.server and finishes, returning the new account's
 * uuid. Per-account settings use the key uuid, a dot and the resource string, and credentials are
 * found through credentialKey. The tests list and choose server folders, upload with flow.upload,
 * force a token refresh, and revoke access to turn an upload into one alert carrying the server's
 * message.
 */
package com.elnolia.uploader.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.preference.Preference;
import android.view.ViewGroup;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.ServiceFlow;
import com.elnolia.uploader.TestApp;
import com.elnolia.uploader.services.amazoncd.AmazonAuthorize;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AmazonTest {
    private ServiceFlow flow;

    private String signIn() throws Exception {
        // Uses the no-argument constructor, unlike the other service tests, which pass a purchase
        // flag.
        flow = new ServiceFlow();
        AmazonAuthorize signIn = flow.add("Amazon Cloud Drive", AmazonAuthorize.class);
        ServiceFlow.page(signIn);
        // The redirect carries a code freshly issued by the server, which the sign-in activity
        // reads.
        ServiceFlow.redirect(signIn, "http://localhost/?code=" + flow.server.issueCode("amazoncd") + "&scope=clouddrive");
        return flow.finish(signIn);
    }

    @Test
    public void signInAddsTheServiceCard() throws Exception {
        String uuid = signIn();
        // The card shows the account name the server reports.
        assertEquals("Amazon", flow.cardName(uuid));
    }

    @Test
    public void settingsListTheServerFoldersAndSaveTheChoice() throws Exception {
        String uuid = signIn();
        flow.server.folder("amazoncd", "Trips");
        flow.chooseFolder(uuid, R.string.amazoncd_album, "Trips");
        assertEquals("Trips", flow.prefs.getString(uuid + "." + ServiceFlow.string(R.string.amazoncd_album), null));
    }

    @Test
    public void settingsWithoutFoldersListNone() throws Exception {
        String uuid = signIn();
        ServicePreferences settings = flow.settings(uuid);
        Preference album = settings.findPreference(uuid + "." + ServiceFlow.string(R.string.amazoncd_album));
        album.getOnPreferenceClickListener().onPreferenceClick(album);
        // Waits until the latest dialog has closed, after which no rows have been added, since the
        // server has no folders.
        TestApp.waitFor(() -> !ShadowAlertDialog.getLatestAlertDialog().isShowing());
        assertEquals(0, ((ViewGroup) settings.getActivity().findViewById(R.id.folderlist)).getChildCount());
    }

    @Test
    public void newPictureReachesTheChosenFolder() throws Exception {
        String uuid = signIn();
        flow.server.folder("amazoncd", "Trips");
        flow.prefs.edit().putString(uuid + "." + ServiceFlow.string(R.string.amazoncd_album), "Trips").commit();
        // Starts with the JPEG start marker FF D8; the server copy must match byte for byte.
        byte[] picture = {(byte) 0xFF, (byte) 0xD8, 16, 17};
        flow.upload("photo.jpg", picture, flow.server.file("amazoncd", "Trips/photo.jpg"));
        assertArrayEquals(picture, Files.readAllBytes(flow.server.file("amazoncd", "Trips/photo.jpg").toPath()));
    }

    @Test
    public void expiredTokenIsRefreshedBeforeTheUpload() throws Exception {
        String uuid = signIn();
        String token = flow.credentialKey(uuid, R.string.amazoncd_token);
        String old = flow.prefs.getString(token, null);
        // An expiry of 0 is already past, so the upload has to refresh the token first, and the
        // stored token then differs from the old one.
        flow.prefs.edit().putLong(flow.credentialKey(uuid, R.string.amazoncd_token_expires), 0).commit();
        flow.upload("photo.jpg", new byte[]{1}, flow.server.file("amazoncd", "photo.jpg"));
        assertNotEquals(old, flow.prefs.getString(token, null));
    }

    @Test
    public void refusedUploadBecomesAnAlertOnTheCard() throws Exception {
        String uuid = signIn();
        // After revoking, the upload is refused and the server's message becomes the alert text.
        flow.server.revoke("amazoncd");
        assertEquals(1, flow.alertsAfterUpload(uuid, "photo.jpg"));
        assertEquals("Token has expired", flow.db.getAlerts().get(0).get("message"));
    }
}

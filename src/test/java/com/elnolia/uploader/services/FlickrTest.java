/*
 * Drives the Flickr sign-in, public setting, upload metadata and refused-upload alert through
 * ServiceFlow. signIn reads oauth_token from the sign-in page, gets a verifier by authorizing it
 * on flow.server, then redirects with both so finish can return the uuid. Tests key preferences by
 * that uuid and read what the server recorded through flow.server.meta.
 */
package com.elnolia.uploader.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.net.Uri;
import android.preference.CheckBoxPreference;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.ServiceFlow;
import com.elnolia.uploader.services.flickr.FlickrAuthenticate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FlickrTest {
    private ServiceFlow flow;

    private String signIn() throws Exception {
        flow = new ServiceFlow();
        FlickrAuthenticate signIn = flow.add("Flickr", FlickrAuthenticate.class);
        // page must run first; the token only exists once the activity has loaded its sign-in URL.
        String token = Uri.parse(ServiceFlow.page(signIn)).getQueryParameter("oauth_token");
        String verifier = flow.server.authorize(token);
        ServiceFlow.redirect(signIn, "http://autouploader.example/oauth?oauth_token=" + token + "&oauth_verifier=" + verifier);
        return flow.finish(signIn);
    }

    @Test
    public void signInAddsTheServiceCard() throws Exception {
        String uuid = signIn();
        assertEquals("Test User", flow.cardName(uuid));
    }

    @Test
    public void settingsSaveTheChoice() throws Exception {
        String uuid = signIn();
        CheckBoxPreference shown = (CheckBoxPreference) flow.settings(uuid)
                .findPreference(uuid + "." + ServiceFlow.string(R.string.flickr_public));
        // Checking the box saves it, so prefs hold true under the per-service key.
        shown.setChecked(true);
        assertEquals(true, flow.prefs.getBoolean(uuid + "." + ServiceFlow.string(R.string.flickr_public), false));
    }

    @Test
    public void newPictureIsUploadedWithItsTitleAndPermissions() throws Exception {
        String uuid = signIn();
        // Both options are written straight to prefs: public as true and the safety level as the
        // string 2.
        flow.prefs.edit().putBoolean(uuid + "." + ServiceFlow.string(R.string.flickr_public), true)
                .putString(uuid + "." + ServiceFlow.string(R.string.flickr_safetylevel), "2").commit();
        byte[] picture = {(byte) 0xFF, (byte) 0xD8, 10, 11};
        flow.upload("photo.jpg", picture, flow.server.file("flickr", "photo.jpg"));
        assertArrayEquals(picture, Files.readAllBytes(flow.server.file("flickr", "photo.jpg").toPath()));
        // The file arrives first, but safety_level is not yet in the metadata, so runServices
        // waits for that key before the fields are read.
        flow.runServices(() -> flow.server.meta("flickr", "photo.jpg").containsKey("safety_level"));
        Map<String, String> meta = flow.server.meta("flickr", "photo.jpg");
        assertEquals("photo.jpg", meta.get("title"));
        // The boolean public choice is sent as the text 1.
        assertEquals("1", meta.get("is_public"));
        assertEquals("2", meta.get("safety_level"));
    }

    @Test
    public void refusedUploadBecomesAnAlertOnTheCard() throws Exception {
        String uuid = signIn();
        flow.server.revoke("flickr");
        assertEquals(1, flow.alertsAfterUpload(uuid, "photo.jpg"));
        // After the service name comes the server's code and message joined by a dash, here code
        // 98.
        assertEquals("Flickr\n98-Invalid auth token", flow.db.getAlerts().get(0).get("message"));
    }
}

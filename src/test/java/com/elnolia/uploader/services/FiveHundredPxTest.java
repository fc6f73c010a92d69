/*
 * Drives the 500px sign-in, tag setting, upload metadata and refused-upload alert through
 * ServiceFlow. signIn walks the OAuth 1 exchange by hand: it reads oauth_token from the page the
 * sign-in activity opened, has flow.server authorize it to get a verifier, then feeds both back as
 * the callback URL before finish returns the uuid. Each test then uses that uuid as the prefix of
 * its preference keys.
 */
package com.elnolia.uploader.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.net.Uri;
import android.preference.EditTextPreference;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.ServiceFlow;
import com.elnolia.uploader.services.fivehundredpx.FiveHundredPxAuthenticate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class FiveHundredPxTest {
    private ServiceFlow flow;

    private String signIn() throws Exception {
        flow = new ServiceFlow();
        FiveHundredPxAuthenticate signIn = flow.add("500px", FiveHundredPxAuthenticate.class);
        // The token comes from the page the activity loaded, so page must run before authorize and
        // redirect.
        String token = Uri.parse(ServiceFlow.page(signIn)).getQueryParameter("oauth_token");
        String verifier = flow.server.authorize(token);
        ServiceFlow.redirect(signIn, "http://callback.example/oauth?oauth_token=" + token + "&oauth_verifier=" + verifier);
        return flow.finish(signIn);
    }

    @Test
    public void signInAddsTheServiceCard() throws Exception {
        String uuid = signIn();
        assertEquals("tester", flow.cardName(uuid));
    }

    @Test
    public void settingsSaveTheChoice() throws Exception {
        String uuid = signIn();
        // Finds the preference by its full per-service key, uuid plus dot plus the resource
        // string.
        EditTextPreference tags = (EditTextPreference) flow.settings(uuid)
                .findPreference(uuid + "." + ServiceFlow.string(R.string.fivehundredpx_tags));
        // setText saves through the preference, so the value is read back from flow.prefs under
        // the same key.
        tags.setText("sea");
        assertEquals("sea", flow.prefs.getString(uuid + "." + ServiceFlow.string(R.string.fivehundredpx_tags), null));
    }

    @Test
    public void newPictureIsUploadedWithItsDetails() throws Exception {
        String uuid = signIn();
        flow.prefs.edit().putString(uuid + "." + ServiceFlow.string(R.string.fivehundredpx_tags), "sea").commit();
        byte[] picture = {(byte) 0xFF, (byte) 0xD8, 24, 25};
        final java.io.File file = flow.server.file("500px", "photo.jpg");
        // newPicture only hands the picture over; runServices is given a condition that holds once
        // the server file is four bytes long.
        flow.newPicture("photo.jpg", picture);
        flow.runServices(() -> file.length() == picture.length);
        assertArrayEquals(picture, Files.readAllBytes(file.toPath()));
        Map<String, String> meta = flow.server.meta("500px", "photo.jpg");
        // The tag set in prefs reaches the server as the tags field.
        assertEquals("sea", meta.get("tags"));
        assertEquals("1", meta.get("privacy"));
    }

    @Test
    public void refusedUploadBecomesAnAlertOnTheCard() throws Exception {
        String uuid = signIn();
        flow.server.revoke("500px");
        assertEquals(1, flow.alertsAfterUpload(uuid, "photo.jpg"));
        // The alert text is the service name, a newline, then the server's error message.
        assertEquals("500px\nInvalid OAuth Request", flow.db.getAlerts().get(0).get("message"));
    }
}

/*
 * Drives the Ipernity sign-in, public setting, upload metadata and refused-upload alert through
 * ServiceFlow. signIn takes oauth_token from the sign-in page and authorizes it on flow.server,
 * then redirects to a callback with no query, and finish returns the uuid. Tests key preferences
 * by that uuid and read what the server recorded through flow.server.meta.
 */
package com.elnolia.uploader.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.net.Uri;
import android.preference.CheckBoxPreference;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.ServiceFlow;
import com.elnolia.uploader.services.ipernity.IpernityAuthenticate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class IpernityTest {
    private ServiceFlow flow;

    private String signIn() throws Exception {
        flow = new ServiceFlow();
        IpernityAuthenticate signIn = flow.add("Ipernity", IpernityAuthenticate.class);
        // The approval is made on the server, so the redirect below needs no token or verifier.
        flow.server.authorize(Uri.parse(ServiceFlow.page(signIn)).getQueryParameter("oauth_token"));
        ServiceFlow.redirect(signIn, "http://app.example/oauth");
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
                .findPreference(uuid + "." + ServiceFlow.string(R.string.ipernity_public));
        // Checking the box saves true under the per-service key.
        shown.setChecked(true);
        assertEquals(true, flow.prefs.getBoolean(uuid + "." + ServiceFlow.string(R.string.ipernity_public), false));
    }

    @Test
    public void newPictureIsUploadedWithItsPermissions() throws Exception {
        String uuid = signIn();
        // Written straight to prefs, skipping the settings screen.
        flow.prefs.edit().putBoolean(uuid + "." + ServiceFlow.string(R.string.ipernity_public), true).commit();
        byte[] picture = {(byte) 0xFF, (byte) 0xD8, 26, 27};
        flow.upload("photo.jpg", picture, flow.server.file("ipernity", "photo.jpg"));
        assertArrayEquals(picture, Files.readAllBytes(flow.server.file("ipernity", "photo.jpg").toPath()));
        Map<String, String> meta = flow.server.meta("ipernity", "photo.jpg");
        assertEquals("photo.jpg", meta.get("title"));
        // The boolean public choice reaches the server as the text 1, and the title is the file
        // name.
        assertEquals("1", meta.get("is_public"));
    }

    @Test
    public void refusedUploadBecomesAnAlertOnTheCard() throws Exception {
        String uuid = signIn();
        flow.server.revoke("ipernity");
        assertEquals(1, flow.alertsAfterUpload(uuid, "photo.jpg"));
        // After the service name come the server's code and message joined by a dash, here code 5.
        assertEquals("Ipernity\n5-Invalid token", flow.db.getAlerts().get(0).get("message"));
    }
}

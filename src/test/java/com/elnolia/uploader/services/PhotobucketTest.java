/*
 * Drives the Photobucket sign-in, album setting, upload and refused-upload alert through
 * ServiceFlow. signIn authorizes the oauth_token from the sign-in page on flow.server, then
 * redirects to the done address, and finish returns the uuid. Tests key preferences by that uuid
 * and read the server's records through flow.server.file and meta.
 */
package com.elnolia.uploader.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.net.Uri;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.ServiceFlow;
import com.elnolia.uploader.services.photobucket.PhotobucketAuthenticate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PhotobucketTest {
    private ServiceFlow flow;

    private String signIn(boolean purchased) throws Exception {
        flow = new ServiceFlow(purchased);
        PhotobucketAuthenticate signIn = flow.add("Photobucket", PhotobucketAuthenticate.class);
        flow.server.authorize(Uri.parse(ServiceFlow.page(signIn)).getQueryParameter("oauth_token"));
        // The approval is made on the server, so the redirect carries no token.
        ServiceFlow.redirect(signIn, "https://api.photobucket.com/apilogin/done");
        return flow.finish(signIn);
    }

    @Test
    public void signInAddsTheServiceCard() throws Exception {
        String uuid = signIn(false);
        assertEquals("tester", flow.cardName(uuid));
    }

    @Test
    public void settingsListTheServerAlbumsAndSaveTheChoice() throws Exception {
        String uuid = signIn(true);
        flow.server.folder("photobucket", "Trips");
        flow.chooseFolder(uuid, R.string.photobucket_album, "Trips");
        // The choice is read under photobucket_album_path, not the photobucket_album setting
        // browsed, and holds the path /Trips.
        assertEquals("/Trips", flow.prefs.getString(uuid + "." + ServiceFlow.string(R.string.photobucket_album_path), null));
    }

    @Test
    public void newPictureReachesTheChosenAlbum() throws Exception {
        String uuid = signIn(false);
        flow.prefs.edit().putString(uuid + "." + ServiceFlow.string(R.string.photobucket_album_path), "/Trips").commit();
        byte[] picture = {(byte) 0xFF, (byte) 0xD8, 28, 29};
        // The signed file name holds a space
        flow.upload("my photo.jpg", picture, flow.server.file("photobucket", "Trips/my photo.jpg"));
        // The server stored the name with its space intact.
        assertArrayEquals(picture, Files.readAllBytes(flow.server.file("photobucket", "Trips/my photo.jpg").toPath()));
        // The upload sent scramble as false.
        assertEquals("false", flow.server.meta("photobucket", "Trips/my photo.jpg").get("scramble"));
    }

    @Test
    public void refusedUploadBecomesAnAlertOnTheCard() throws Exception {
        String uuid = signIn(false);
        flow.server.revoke("photobucket");
        assertEquals(1, flow.alertsAfterUpload(uuid, "photo.jpg"));
        // The alert is the service name, a newline, then the server's reply text.
        assertEquals("Photobucket\nUnauthorized", flow.db.getAlerts().get(0).get("message"));
    }
}

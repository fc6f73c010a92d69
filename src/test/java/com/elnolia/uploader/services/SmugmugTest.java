/*
 * Robolectric tests of the SmugMug service, run through ServiceFlow. They cover an OAuth sign-in,
 * the choice of album, an upload with its caption, and a refused upload turned into an alert.
 * signIn creates the album "Alps" on the server before the sign-in starts, so the new card starts
 * on that album.
 */
package com.elnolia.uploader.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.ServiceFlow;
import com.elnolia.uploader.services.smugmug.SmugmugAuthenticate;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SmugmugTest {
    private ServiceFlow flow;

    private String signIn(boolean purchased) throws Exception {
        flow = new ServiceFlow(purchased);
        flow.server.folder("smugmug", "Alps");
        SmugmugAuthenticate signIn = flow.add("SmugMug", SmugmugAuthenticate.class);
        // The oauth_token is read from the query of the page address the activity opens and
        // approved on the server before the redirect. Unlike Tumblr, the redirect itself then
        // carries no token or verifier.
        flow.server.authorize(Uri.parse(ServiceFlow.page(signIn)).getQueryParameter("oauth_token"));
        ServiceFlow.redirect(signIn, "http://app-home.example/oauth");
        return flow.finish(signIn);
    }

    @Test
    public void signInAddsTheServiceCardWithTheFirstAlbum() throws Exception {
        String uuid = signIn(false);
        assertEquals("Test User", flow.cardName(uuid));
        // The album preference is filled in at sign-in with the server's first album, here the
        // only one, "Alps".
        assertEquals("Alps", flow.prefs.getString(flow.credentialKey(uuid, R.string.smugmug_album), null));
    }

    @Test
    public void settingsListTheServerAlbumsAndSaveTheChoice() throws Exception {
        String uuid = signIn(true);
        flow.server.folder("smugmug", "Trips");
        flow.chooseFolder(uuid, R.string.smugmug_album, "Trips");
        assertEquals("Trips", flow.prefs.getString(uuid + "." + ServiceFlow.string(R.string.smugmug_album), null));
    }

    @Test
    public void newPictureReachesTheAlbumWithItsCaption() throws Exception {
        signIn(false);
        byte[] picture = {(byte) 0xFF, (byte) 0xD8, 32, 33};
        flow.upload("photo.jpg", picture, flow.server.file("smugmug", "Alps/photo.jpg"));
        assertArrayEquals(picture, Files.readAllBytes(flow.server.file("smugmug", "Alps/photo.jpg").toPath()));
        // The caption links to the same host, app-home.example, that the sign-in redirect used.
        assertEquals("Uploaded by <a href=\"http://app-home.example\">Auto Uploader</a>",
                flow.server.meta("smugmug", "Alps/photo.jpg").get("caption"));
    }

    @Test
    public void refusedUploadBecomesAnAlertOnTheCard() throws Exception {
        String uuid = signIn(false);
        // Revoking the "smugmug" credentials makes the upload fail. The alert message joins the
        // card name and the server's "Invalid user" with a newline.
        flow.server.revoke("smugmug");
        assertEquals(1, flow.alertsAfterUpload(uuid, "photo.jpg"));
        assertEquals("SmugMug\nInvalid user", flow.db.getAlerts().get(0).get("message"));
    }
}

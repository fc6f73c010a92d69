/*
 * Drives the Imgur sign-in, album setting, upload metadata, token refresh and refused-upload alert
 * through ServiceFlow. signIn uses an implicit grant: it loads the sign-in page, then redirects
 * with a grant from flow.server placed after the # of the callback, and finish returns the uuid.
 * Tests key preferences by that uuid; credentials are found through flow.credentialKey.
 */
package com.elnolia.uploader.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.ServiceFlow;
import com.elnolia.uploader.services.imgur.ImgurAuthenticate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ImgurTest {
    private ServiceFlow flow;

    private String signIn(boolean purchased) throws Exception {
        flow = new ServiceFlow(purchased);
        ImgurAuthenticate signIn = flow.add("Imgur", ImgurAuthenticate.class);
        // Loads the sign-in page before the redirect; its URL is not needed because the grant
        // comes from the server directly.
        ServiceFlow.page(signIn);
        // The grant goes in the URL fragment, where an OAuth 2 implicit grant carries its token.
        ServiceFlow.redirect(signIn, "http://app.example/oauth#" + flow.server.implicitGrant("imgur"));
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
        flow.server.folder("imgur", "Trips");
        flow.chooseFolder(uuid, R.string.imgur_album, "Trips");
        // Imgur's album choice is saved as the bare name, with no leading slash.
        assertEquals("Trips", flow.prefs.getString(uuid + "." + ServiceFlow.string(R.string.imgur_album), null));
    }

    @Test
    public void newPictureReachesTheChosenAlbumWithItsDescription() throws Exception {
        String uuid = signIn(false);
        flow.prefs.edit().putString(uuid + "." + ServiceFlow.string(R.string.imgur_album), "Trips").commit();
        byte[] picture = {(byte) 0xFF, (byte) 0xD8, 12, 13};
        flow.upload("photo.jpg", picture, flow.server.file("imgur", "Trips/photo.jpg"));
        assertArrayEquals(picture, Files.readAllBytes(flow.server.file("imgur", "Trips/photo.jpg").toPath()));
        // The server records this description although the test sets none.
        assertEquals("Uploaded by Auto Uploader (http://app.example)",
                flow.server.meta("imgur", "Trips/photo.jpg").get("description"));
    }

    @Test
    public void expiredTokenIsRefreshedBeforeTheUpload() throws Exception {
        String uuid = signIn(false);
        String token = flow.credentialKey(uuid, R.string.imgur_auth_access_token);
        String old = flow.prefs.getString(token, null);
        // An expiry of 0 marks the saved token as already expired, so the upload must refresh it,
        // leaving a new value under the same key.
        flow.prefs.edit().putLong(flow.credentialKey(uuid, R.string.imgur_auth_access_token_expires), 0).commit();
        flow.upload("photo.jpg", new byte[]{1}, flow.server.file("imgur", "photo.jpg"));
        assertNotEquals(old, flow.prefs.getString(token, null));
    }

    @Test
    public void refusedUploadBecomesAnAlertOnTheCard() throws Exception {
        String uuid = signIn(false);
        flow.server.revoke("imgur");
        assertEquals(1, flow.alertsAfterUpload(uuid, "photo.jpg"));
        // The alert is the service name, a newline, then the server's message.
        assertEquals("Imgur\nThe access token provided is invalid.", flow.db.getAlerts().get(0).get("message"));
    }
}

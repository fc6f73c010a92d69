/*
 * Robolectric tests of the OneDrive service. Each test first signs in through the
 * SkydriveAuthenticate activity, then drives settings, an upload or a refused upload through the
 * shared ServiceFlow. Afterwards it checks what the server side and the preferences hold. signIn
 * must run first in every test, because it creates the flow field that all later steps read. Its
 * purchased flag picks which ServiceFlow the test starts from, and only the settings test passes
 * true.
 */
package com.elnolia.uploader.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.ServiceFlow;
import com.elnolia.uploader.services.skydrive.SkydriveAuthenticate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SkydriveTest {
    private ServiceFlow flow;

    /**
     * Shows the sign-in page, then sends the activity to the redirect address carrying a code the
     * server issued for "live", and returns the uuid string that finish yields for the new card.
     */
    private String signIn(boolean purchased) throws Exception {
        flow = new ServiceFlow(purchased);
        SkydriveAuthenticate signIn = flow.add("OneDrive", SkydriveAuthenticate.class);
        ServiceFlow.page(signIn);
        ServiceFlow.redirect(signIn, "http://uploader.example/oauth?code=" + flow.server.issueCode("live") + "&lc=1033");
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
        flow.server.folder("skydrive", "Trips");
        flow.chooseFolder(uuid, R.string.skydrive_album, "Trips");
        assertEquals("Trips", flow.prefs.getString(uuid + "." + ServiceFlow.string(R.string.skydrive_album), null));
    }

    @Test
    public void newPictureReachesTheChosenFolderWithItsProperties() throws Exception {
        String uuid = signIn(false);
        // Chooses the folder by writing the preference directly, under the same key the settings
        // test reads: uuid, a dot, then the resource string.
        flow.prefs.edit().putString(uuid + "." + ServiceFlow.string(R.string.skydrive_album), "Trips").commit();
        byte[] picture = {(byte) 0xFF, (byte) 0xD8, 18, 19};
        flow.upload("photo.jpg", picture, flow.server.file("skydrive", "Trips/photo.jpg"));
        assertArrayEquals(picture, Files.readAllBytes(flow.server.file("skydrive", "Trips/photo.jpg").toPath()));
        // runServices is given a condition on the "properties" key, so the checks below read the
        // metadata only once it holds that key.
        flow.runServices(() -> flow.server.meta("skydrive", "Trips/photo.jpg").containsKey("properties"));
        assertTrue(flow.server.meta("skydrive", "Trips/photo.jpg").get("properties").contains("\"description\":\"Uploaded by Auto Uploader\""));
        // Geotagging is off: no location is sent.
        assertFalse(flow.server.meta("skydrive", "Trips/photo.jpg").get("properties").contains("location"));
    }

    @Test
    public void expiredTokenIsRefreshedBeforeTheUpload() throws Exception {
        String uuid = signIn(false);
        String token = flow.credentialKey(uuid, R.string.skydrive_token);
        String old = flow.prefs.getString(token, null);
        // An expiry of 0 lies at the epoch, so the stored token counts as expired and the upload
        // has to fetch a new one first, which the next assertion sees as a changed token.
        flow.prefs.edit().putLong(flow.credentialKey(uuid, R.string.skydrive_token_expires), 0).commit();
        flow.upload("photo.jpg", new byte[]{1}, flow.server.file("skydrive", "photo.jpg"));
        assertNotEquals(old, flow.prefs.getString(token, null));
    }

    @Test
    public void refusedUploadBecomesAnAlertOnTheCard() throws Exception {
        String uuid = signIn(false);
        // After the "live" credentials are revoked, the refused upload gives exactly one alert,
        // whose message is the card's name on one line and the server's reason on the next.
        flow.server.revoke("live");
        assertEquals(1, flow.alertsAfterUpload(uuid, "photo.jpg"));
        assertEquals("OneDrive\nThe access token isn't valid.", flow.db.getAlerts().get(0).get("message"));
    }
}

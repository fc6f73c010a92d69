/*
 * Tests the Box uploader. signIn builds a ServiceFlow with the given purchase flag, goes through
 * BoxAuthenticate with a code issued by flow.server, and returns the new account's uuid. The tests
 * check the card name, choosing a server folder, an upload into the chosen folder, and the alert
 * left after access is revoked.
 */
package com.elnolia.uploader.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.ServiceFlow;
import com.elnolia.uploader.services.box.BoxAuthenticate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class BoxTest {
    private ServiceFlow flow;

    private String signIn(boolean purchased) throws Exception {
        flow = new ServiceFlow(purchased);
        BoxAuthenticate signIn = flow.add("Box", BoxAuthenticate.class);
        ServiceFlow.page(signIn);
        ServiceFlow.redirect(signIn, "https://oauth-redirect.example/?state=uploader&code="
                + flow.server.issueCode("box"));
        return flow.finish(signIn);
    }

    @Test
    public void signInAddsTheServiceCard() throws Exception {
        String uuid = signIn(false);
        assertEquals("Test User", flow.cardName(uuid));
    }

    @Test
    public void settingsListTheServerFoldersAndSaveTheChoice() throws Exception {
        // Choosing a folder uses a purchased flow, while the upload test runs on the free one.
        String uuid = signIn(true);
        flow.server.folder("box", "Trips");
        flow.chooseFolder(uuid, R.string.box_album, "Trips");
        assertEquals("Trips", flow.prefs.getString(uuid + "." + ServiceFlow.string(R.string.box_album), null));
    }

    @Test
    public void newPictureReachesTheChosenFolder() throws Exception {
        String uuid = signIn(false);
        flow.server.folder("box", "Trips");
        flow.prefs.edit().putString(uuid + "." + ServiceFlow.string(R.string.box_album), "Trips").commit();
        // Starts with the JPEG start marker FF D8; the server copy must match byte for byte.
        byte[] picture = {(byte) 0xFF, (byte) 0xD8, 4, 5, 6};
        flow.upload("photo.jpg", picture, flow.server.file("box", "Trips/photo.jpg"));
        assertArrayEquals(picture, Files.readAllBytes(flow.server.file("box", "Trips/photo.jpg").toPath()));
    }

    @Test
    public void refusedUploadBecomesAnAlertOnTheCard() throws Exception {
        String uuid = signIn(false);
        flow.server.revoke("box");
        assertEquals(1, flow.alertsAfterUpload(uuid, "photo.jpg"));
        // The alert puts the service name and the server's refusal on separate lines.
        assertEquals("Box\nUnauthorized", flow.db.getAlerts().get(0).get("message"));
    }
}

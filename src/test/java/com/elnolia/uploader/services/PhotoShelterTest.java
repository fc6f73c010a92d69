/*
 * Drives PhotoShelter's email and password sign-in, gallery choice, upload after a lost session
 * and wrong-password handling through ServiceFlow. fillIn types the server's known email and a
 * given password into PhotoShelterAuthorize and submits it. signIn builds the ServiceFlow and lets
 * finish return the uuid, while the wrong-password test keeps the activity to check it stays open.
 * Tests key preferences and credentials by the uuid.
 */
package com.elnolia.uploader.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.widget.EditText;

import com.elnolia.freeuploader.R;
import com.elnolia.standin.StandInServer;
import com.elnolia.uploader.ServiceFlow;
import com.elnolia.uploader.TestApp;
import com.elnolia.uploader.services.photoshelter.PhotoShelterAuthorize;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PhotoShelterTest {
    private ServiceFlow flow;

    /**
     * Uses flow, so every caller assigns it first.
     */
    private PhotoShelterAuthorize fillIn(String password) {
        PhotoShelterAuthorize signIn = flow.add("PhotoShelter", PhotoShelterAuthorize.class);
        ((EditText) signIn.findViewById(R.id.photoshelter_email)).setText(StandInServer.USER_EMAIL);
        ((EditText) signIn.findViewById(R.id.photoshelter_password)).setText(password);
        // Submitting starts the login; results show as a finished activity or a toast.
        signIn.findViewById(R.id.photoshelter_submit).performClick();
        return signIn;
    }

    private String signIn(boolean purchased) throws Exception {
        flow = new ServiceFlow(purchased);
        return flow.finish(fillIn(StandInServer.PASSWORD));
    }

    @Test
    public void signInAddsTheServiceCard() throws Exception {
        String uuid = signIn(false);
        assertEquals(StandInServer.USER_EMAIL, flow.cardName(uuid));
    }

    @Test
    public void settingsListEveryPageOfGalleriesAndSaveTheChoice() throws Exception {
        String uuid = signIn(true);
        for (String gallery : new String[]{"Alps", "Beach", "Trips"}) {
            // Three galleries on the server, so Trips must be found among several.
            flow.server.folder("photoshelter", gallery);
        }
        flow.chooseFolder(uuid, R.string.photoshelter_album, "Trips");
        assertEquals("Trips", flow.prefs.getString(uuid + "." + ServiceFlow.string(R.string.photoshelter_album), null));
    }

    @Test
    public void newPictureReachesTheChosenGalleryAfterLoggingInAgain() throws Exception {
        String uuid = signIn(false);
        String token = flow.credentialKey(uuid, R.string.photoshelter_user_token);
        String old = flow.prefs.getString(token, null);
        // Revoking ends the saved session; the upload still succeeds and the token key then holds
        // a new value, so the service logged in again.
        flow.server.revoke("photoshelter");
        flow.prefs.edit().putString(uuid + "." + ServiceFlow.string(R.string.photoshelter_album), "Trips").commit();
        byte[] picture = {(byte) 0xFF, (byte) 0xD8, 30, 31};
        flow.upload("photo.jpg", picture, flow.server.file("photoshelter", "Trips/photo.jpg"));
        assertArrayEquals(picture, Files.readAllBytes(flow.server.file("photoshelter", "Trips/photo.jpg").toPath()));
        assertNotEquals(old, flow.prefs.getString(token, null));
    }

    @Test
    public void wrongPasswordKeepsTheFormWithTheServerAnswer() throws Exception {
        flow = new ServiceFlow();
        PhotoShelterAuthorize signIn = fillIn("wrong");
        TestApp.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Authorization error: Invalid e-mail or password", ShadowToast.getTextOfLatestToast());
        // A refused password leaves the form open for another try.
        assertFalse(signIn.isFinishing());
    }
}

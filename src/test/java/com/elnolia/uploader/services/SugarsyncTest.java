/*
 * Robolectric tests of the SugarSync service, which signs in through a form of e-mail and password
 * rather than a web page. fillIn types the credentials and presses submit. signIn does this with
 * the right password and finishes the flow. The wrong-password test stops after fillIn, to check
 * the toast and that the form stays open. Folder choices are saved as full folder addresses, not
 * bare names.
 */
package com.elnolia.uploader.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;

import com.elnolia.freeuploader.R;
import com.elnolia.standin.StandInServer;
import com.elnolia.uploader.ServiceFlow;
import com.elnolia.uploader.TestApp;
import com.elnolia.uploader.services.sugarsync.SugarsyncAuthenticate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SugarsyncTest {
    private ServiceFlow flow;

    /**
     * flow must already exist, since the activity is added to it. Only the password varies, while
     * the e-mail is always StandInServer.USER_EMAIL.
     */
    private SugarsyncAuthenticate fillIn(String password) {
        SugarsyncAuthenticate signIn = flow.add("SugarSync", SugarsyncAuthenticate.class);
        ((EditText) signIn.findViewById(R.id.sugarsync_email)).setText(StandInServer.USER_EMAIL);
        ((EditText) signIn.findViewById(R.id.sugarsync_password)).setText(password);
        signIn.findViewById(R.id.sugarsync_submit).performClick();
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
    public void settingsListTheServerFoldersAndSaveTheChoice() throws Exception {
        String uuid = signIn(true);
        flow.server.folder("sugarsync", "Trips");
        flow.chooseFolder(uuid, R.string.sugarsync_album, "Trips");
        assertEquals("https://api.sugarsync.com/folder/Trips",
                flow.prefs.getString(uuid + "." + ServiceFlow.string(R.string.sugarsync_album), null));
    }

    @Test
    public void newPictureReachesTheFolderOfPhonePictures() throws Exception {
        String uuid = signIn(true);
        byte[] picture = {(byte) 0xFF, (byte) 0xD8, 20, 21};
        // No folder has been chosen, so the picture is expected under MobilePhotos.
        flow.upload("photo.jpg", picture, flow.server.file("sugarsync", "MobilePhotos/photo.jpg"));
        assertArrayEquals(picture, Files.readAllBytes(flow.server.file("sugarsync", "MobilePhotos/photo.jpg").toPath()));
        // The stored refresh token still lists the folders
        flow.server.folder("sugarsync", "Trips");
        flow.chooseFolder(uuid, R.string.sugarsync_album, "Trips");
    }

    @Test
    public void wrongPasswordKeepsTheFormWithTheServerAnswer() throws Exception {
        flow = new ServiceFlow();
        SugarsyncAuthenticate signIn = fillIn("wrong");
        // The answer arrives asynchronously, so the test waits for a toast before reading it.
        // isFinishing being false shows the form stayed open for another try.
        TestApp.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Authorization error: 401-Unauthorized", ShadowToast.getTextOfLatestToast());
        assertFalse(signIn.isFinishing());
    }
}

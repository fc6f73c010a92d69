/*
 * Robolectric tests of the Zenfolio service, which signs in through an e-mail and password form
 * like SugarSync. fillIn types the credentials and presses submit, and signIn finishes the flow
 * with the right password. Unlike SugarSync, the card is named StandInServer.USER_NAME, not the
 * e-mail. The upload test makes the saved user token unusable, so the picture can only arrive
 * after a fresh login.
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
import com.elnolia.uploader.services.zenfolio.ZenfolioAuthenticate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ZenfolioTest {
    private ServiceFlow flow;

    private ZenfolioAuthenticate fillIn(String password) {
        // flow must be created before this call, since the activity is added to it.
        ZenfolioAuthenticate signIn = flow.add("Zenfolio", ZenfolioAuthenticate.class);
        ((EditText) signIn.findViewById(R.id.zenfolio_email)).setText(StandInServer.USER_EMAIL);
        ((EditText) signIn.findViewById(R.id.zenfolio_password)).setText(password);
        signIn.findViewById(R.id.zenfolio_submit).performClick();
        return signIn;
    }

    private String signIn() throws Exception {
        flow = new ServiceFlow();
        return flow.finish(fillIn(StandInServer.PASSWORD));
    }

    @Test
    public void signInAddsTheServiceCard() throws Exception {
        String uuid = signIn();
        assertEquals(StandInServer.USER_NAME, flow.cardName(uuid));
    }

    @Test
    public void settingsListThePhotoSetsAndSaveTheChoice() throws Exception {
        String uuid = signIn();
        flow.server.folder("zenfolio", "Trips");
        flow.chooseFolder(uuid, R.string.zenfolio_album, "Trips");
        assertEquals("Trips", flow.prefs.getString(uuid + "." + ServiceFlow.string(R.string.zenfolio_album), null));
    }

    @Test
    public void newPictureReachesThePhotoSetAfterLoggingInAgain() throws Exception {
        String uuid = signIn();
        flow.server.folder("zenfolio", "Trips");
        // Setting the user token's expiry to 0 makes it expired, and revoking "zenfolio" makes the
        // server refuse the old token. The byte check below therefore passes only if the upload
        // logs in again.
        flow.prefs.edit().putString(uuid + "." + ServiceFlow.string(R.string.zenfolio_album), "Trips")
                .putLong(flow.credentialKey(uuid, R.string.zenfolio_user_token_expires), 0).commit();
        flow.server.revoke("zenfolio");
        byte[] picture = {(byte) 0xFF, (byte) 0xD8, 36, 37};
        flow.upload("photo.jpg", picture, flow.server.file("zenfolio", "Trips/photo.jpg"));
        assertArrayEquals(picture, Files.readAllBytes(flow.server.file("zenfolio", "Trips/photo.jpg").toPath()));
    }

    @Test
    public void wrongPasswordKeepsTheFormWithTheServerAnswer() throws Exception {
        flow = new ServiceFlow();
        ZenfolioAuthenticate signIn = fillIn("wrong");
        // The server's refusal arrives asynchronously, so the test waits for the toast, then
        // checks its text and that the form is still open.
        TestApp.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Authorization error: Invalid credentials", ShadowToast.getTextOfLatestToast());
        assertFalse(signIn.isFinishing());
    }
}

/*
 * Robolectric tests of the Tumblr service. They cover an OAuth sign-in whose redirect carries the
 * token and the verifier the server issued, a declined sign-in, the choice of blog, a photo post
 * and a refused post. Every test but declinedAccessIsAFailedSignIn goes through signIn, which
 * creates the flow field the steps read. Blogs are stored by host name, for example
 * tester.tumblr.com.
 */
package com.elnolia.uploader.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.net.Uri;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.ServiceFlow;
import com.elnolia.uploader.TestApp;
import com.elnolia.uploader.services.tumblr.TumblrAuthenticate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class TumblrTest {
    private ServiceFlow flow;

    private String signIn() throws Exception {
        flow = new ServiceFlow();
        TumblrAuthenticate signIn = flow.add("Tumblr", TumblrAuthenticate.class);
        String token = Uri.parse(ServiceFlow.page(signIn)).getQueryParameter("oauth_token");
        String verifier = flow.server.authorize(token);
        // The verifier returned by authorizing the token is what completes the sign-in. The
        // trailing #_=_ fragment stays on the address and the sign-in still has to succeed with
        // it.
        ServiceFlow.redirect(signIn, "http://uploads.example/oauth?oauth_token=" + token + "&oauth_verifier=" + verifier + "#_=_");
        return flow.finish(signIn);
    }

    @Test
    public void signInAddsTheServiceCardOnThePrimaryBlog() throws Exception {
        String uuid = signIn();
        assertEquals("tester", flow.cardName(uuid));
        assertEquals("tester.tumblr.com", flow.prefs.getString(flow.credentialKey(uuid, R.string.tumblr_blog), null));
    }

    @Test
    public void declinedAccessIsAFailedSignIn() throws Exception {
        flow = new ServiceFlow();
        TumblrAuthenticate signIn = flow.add("Tumblr", TumblrAuthenticate.class);
        String token = Uri.parse(ServiceFlow.page(signIn)).getQueryParameter("oauth_token");
        // This redirect holds the token but no oauth_verifier, as when access is declined. The
        // outcome is an authorization-error toast instead of a card.
        ServiceFlow.redirect(signIn, "http://uploads.example/oauth?oauth_token=" + token);
        TestApp.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Authorization error: Invalid auth/bad request", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void settingsListTheBlogsAndSaveTheChoice() throws Exception {
        String uuid = signIn();
        flow.server.folder("tumblr", "travels.tumblr.com");
        // The choice is made by the label "travels", yet the saved preference is the full host
        // travels.tumblr.com.
        flow.chooseFolder(uuid, R.string.tumblr_blog, "travels");
        assertEquals("travels.tumblr.com", flow.prefs.getString(uuid + "." + ServiceFlow.string(R.string.tumblr_blog), null));
    }

    @Test
    public void newPictureIsPostedToTheBlog() throws Exception {
        signIn();
        byte[] picture = {(byte) 0xFF, (byte) 0xD8, 34, 35};
        flow.upload("photo.jpg", picture, flow.server.file("tumblr", "tester.tumblr.com/photo.jpg"));
        assertArrayEquals(picture, Files.readAllBytes(flow.server.file("tumblr", "tester.tumblr.com/photo.jpg").toPath()));
        // Besides arriving byte for byte, the post must be recorded with type "photo".
        assertEquals("photo", flow.server.meta("tumblr", "tester.tumblr.com/photo.jpg").get("type"));
    }

    @Test
    public void refusedPostBecomesAnAlertOnTheCard() throws Exception {
        String uuid = signIn();
        flow.server.revoke("tumblr");
        // With the "tumblr" credentials revoked, exactly one alert is expected, reading the card
        // name, a newline, then "Unauthorized".
        assertEquals(1, flow.alertsAfterUpload(uuid, "photo.jpg"));
        assertEquals("Tumblr\nUnauthorized", flow.db.getAlerts().get(0).get("message"));
    }
}

/*
 * Drives FTP and SFTP sign-in, folder browsing, upload progress and error handling against the
 * live servers FtpServers starts. fillIn builds a purchased ServiceFlow, fills in the
 * FtpAuthenticate form and submits it; signIn adds a fresh home and server, accepts the SFTP host
 * key dialog when needed, and returns the uuid from finish. upload and chooseFolder each sign in
 * first and then work on files under home, which the server sees as its root.
 */
package com.elnolia.uploader.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.ServiceFlow;
import com.elnolia.uploader.TestApp;
import com.elnolia.uploader.services.ftp.FtpAuthenticate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class FtpTest {
    private ServiceFlow flow;
    private File home;

    /** Fills in FtpAuthenticate's form; sftp picks SFTP */
    private FtpAuthenticate fillIn(boolean sftp, int port, String password) throws Exception {
        // Every FTP test runs with the purchased flag.
        flow = new ServiceFlow(true);
        FtpAuthenticate signIn = flow.add("FTP", FtpAuthenticate.class);
        if (sftp) {
            // Only SFTP needs a click; the tests leave the form as is for FTP.
            signIn.findViewById(R.id.type_sftp).performClick();
        }
        ((EditText) signIn.findViewById(R.id.ftp_address)).setText("127.0.0.1");
        ((EditText) signIn.findViewById(R.id.ftp_address_port)).setText(String.valueOf(port));
        ((EditText) signIn.findViewById(R.id.ftp_username)).setText(FtpServers.USER);
        ((EditText) signIn.findViewById(R.id.ftp_password)).setText(password);
        // Submitting starts the connection; callers then wait for a toast, a dialog or finish.
        signIn.findViewById(R.id.ftp_submit).performClick();
        return signIn;
    }

    private String signIn(boolean sftp) throws Exception {
        // A fresh temporary home per sign-in, named after the protocol, becomes the server root.
        home = FtpServers.home(sftp ? "sftp" : "ftp");
        FtpAuthenticate signIn = fillIn(sftp, sftp ? FtpServers.sftp(home) : FtpServers.ftp(home), FtpServers.PASSWORD);
        if (sftp) {
            // An SFTP sign-in raises a dialog for the unknown host key; pressing the positive
            // button accepts it before finish.
            TestApp.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        }
        return flow.finish(signIn);
    }

    private void upload(boolean sftp) throws Exception {
        String uuid = signIn(sftp);
        // Creating Trips on disk makes it a folder on the server, since the server root is home.
        new File(home, "Trips").mkdirs();
        flow.prefs.edit().putString(uuid + "." + ServiceFlow.string(R.string.ftp_path), "/Trips").commit();
        // A 100000-byte body with only the first byte set; the loop below needs a progress
        // broadcast reaching 100 percent.
        byte[] picture = new byte[100000];
        picture[0] = (byte) 0xFF;
        File onServer = new File(home, "Trips/photo.jpg");
        flow.newPicture("photo.jpg", picture);
        // Waits until the server file is the full 100000 bytes before comparing contents.
        flow.runServices(() -> onServer.length() == picture.length);
        assertArrayEquals(picture, Files.readAllBytes(onServer.toPath()));
        boolean done = false;
        // Scans every broadcast the app sent; done turns true once any progress update reports
        // percent 100, and a missing extra counts as 0.
        for (Intent broadcast : shadowOf(TestApp.app()).getBroadcastIntents()) {
            done |= "com.elnolia.uploader.UPLOAD_PROGRESS_UPDATE".equals(broadcast.getAction())
                    && broadcast.getIntExtra("percent", 0) == 100;
        }
        assertTrue(done);
    }

    private void chooseFolder(boolean sftp) throws Exception {
        String uuid = signIn(sftp);
        new File(home, "Trips").mkdirs();
        // Browses the path setting for this uuid and picks Trips from the server's listing.
        flow.chooseFolder(uuid, R.string.ftp_path, "Trips");
        String path = flow.prefs.getString(uuid + "." + ServiceFlow.string(R.string.ftp_path), "");
        // Only the ending is checked, so any prefix before /Trips passes.
        assertTrue(path, path.endsWith("/Trips"));
    }

    @Test
    public void ftpSignInAddsTheServiceCard() throws Exception {
        String uuid = signIn(false);
        assertEquals(FtpServers.USER, flow.cardName(uuid));
    }

    @Test
    public void sftpSignInAcceptsTheHostKeyAndAddsTheServiceCard() throws Exception {
        String uuid = signIn(true);
        assertEquals(FtpServers.USER, flow.cardName(uuid));
        // The accepted host key is saved under this uuid's credential key, so it is not empty
        // after sign-in.
        assertTrue(flow.prefs.getString(flow.credentialKey(uuid, R.string.ftp_key), "").length() > 0);
        // Later sessions still check the host key
        assertEquals("ask", com.jcraft.jsch.JSch.getConfig("StrictHostKeyChecking"));
    }

    @Test
    public void ftpSettingsBrowseTheServerFolders() throws Exception {
        chooseFolder(false);
    }

    @Test
    public void sftpSettingsBrowseTheServerFolders() throws Exception {
        chooseFolder(true);
    }

    @Test
    public void ftpUploadArrivesWithItsProgress() throws Exception {
        upload(false);
    }

    @Test
    public void sftpUploadArrivesWithItsProgress() throws Exception {
        upload(true);
    }

    @Test
    public void wrongPasswordGivesTheServerAnswer() throws Exception {
        // The server's 530 reply reaches the toast after the fixed prefix.
        FtpAuthenticate signIn = fillIn(false, FtpServers.ftp(FtpServers.home("ftp")), "wrong");
        TestApp.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Authorization error: 530 Authentication failed.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unreachablePortGivesTheConnectionError() throws Exception {
        // Nothing listens on a fresh free port, so the socket connect is refused.
        FtpAuthenticate signIn = fillIn(false, FtpServers.freePort(), FtpServers.PASSWORD);
        TestApp.waitFor(() -> ShadowToast.getLatestToast() != null);
        assertEquals("Authorization error: Connection refused", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unreachableServerIsRetriedUpToTheCountThenBecomesAnAlert() throws Exception {
        String uuid = signIn(false);
        // Sets the shared pref_network_delay_error value to 1 and points this service at a port
        // with nothing listening, so every upload try fails.
        flow.prefs.edit().putInt(ServiceFlow.string(R.string.pref_network_delay_error), 1)
                .putString(uuid + "." + ServiceFlow.string(R.string.ftp_port), String.valueOf(FtpServers.freePort())).commit();
        flow.newPicture("photo.jpg", new byte[]{1, 2, 3});
        // runServices keeps going until the first alert is the disabling message.
        flow.runServices(() -> !flow.db.getAlerts().isEmpty()
                && "FTP was disabled after too many errors.".equals(flow.db.getAlerts().get(0).get("message")));
        // The first try and three retries each left a network error before the one that disables.
        assertEquals(5, flow.db.getAlertCount(uuid));
        // One picture stays pending after the service is disabled.
        assertEquals(1, flow.db.getPendingCount(uuid));
    }
}

/*
 * Uploads one file to an FTP, FTPS or SFTP server using settings stored at sign-in. upload picks
 * the protocol from the ftp_type setting, runs uploadFtp or uploadSftp, and maps each failure to
 * an UploadResult. The remote folder comes from the extras that buildExtras filled from the
 * ftp_path setting. Both paths stream the file through copy, and progress is reported by a
 * ProgressOutputStream: FtpClient adds it for FTP, while uploadSftp wraps the SFTP stream itself.
 */
package com.elnolia.uploader.services.ftp;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Base64;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.services.BaseUploadService;
import com.elnolia.uploader.services.UploadResult;
import com.elnolia.uploader.services.ftp.a.FtpClient;
import com.elnolia.uploader.services.ftp.a.FtpException;
import com.elnolia.uploader.services.ftp.a.FtpIllegalReplyException;
import com.elnolia.uploader.services.ftp.b.SftpClient;
import com.elnolia.uploader.services.ftp.b.SshClient;
import com.elnolia.uploader.services.ftp.b.SshException;
import com.elnolia.uploader.services.ftp.b.SshKeyAuth;
import com.elnolia.uploader.services.ftp.b.SshSession;
import com.elnolia.uploader.util.Logger;
import com.elnolia.uploader.util.ProgressOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Uploads to the chosen remote folder of an FTP(S) server, or of an SFTP server below the home
 * folder, with the settings stored at sign-in.
 */
public class FtpUploader extends BaseUploadService {
    public FtpUploader() {
        super(FtpUploader.class.getName());
    }

    /**
     * Closes the output as well as the input, even on failure; for FTP the stream must be closed
     * before completeStore can read the server's final reply.
     */
    private static void copy(File source, OutputStream out) throws IOException {
        InputStream in = new FileInputStream(source);
        try {
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    private void uploadFtp(SharedPreferences prefs, File source, String path)
            throws IOException, FtpException, FtpIllegalReplyException {
        FtpClient ftp = new FtpClient(this, source, source.length());
        // The security level is parsed from the setting and must be set before connect, which
        // picks the plain or TLS client from it.
        ftp.setSecurity(Integer.parseInt(getStringPref(prefs, R.string.ftp_security, "0")));
        ftp.getSettings().setTimeout(30);
        try {
            ftp.connect(getStringPref(prefs, R.string.ftp_address, ""),
                    Integer.parseInt(getStringPref(prefs, R.string.ftp_port, "21")));
            ftp.login(getStringPref(prefs, R.string.ftp_username, ""), getStringPref(prefs, R.string.ftp_password, ""));
            // An empty path leaves the upload in the folder the login lands in.
            if (path.length() > 0) {
                ftp.changeDirectory(path);
            }
            copy(source, ftp.storeFile(source.getName()));
            ftp.completeStore();
        } finally {
            // QUIT is sent before closing, and an IOException here is swallowed so it cannot
            // replace an exception thrown in the try block.
            try {
                ftp.disconnect(true);
            } catch (IOException ignored) {
            }
        }
    }

    private void uploadSftp(SharedPreferences prefs, File source, String path) throws IOException, SshException {
        SshClient client = new SshClient(getApplicationContext());
        String privateKey = getStringPref(prefs, R.string.ftp_private_key, "");
        // A stored private key selects key sign-in; it is added before connect so the client can
        // offer it.
        if (privateKey != null && privateKey.length() > 0) {
            client.addIdentity(privateKey);
        }
        SshSession session = client.connect(getStringPref(prefs, R.string.ftp_username, ""),
                getStringPref(prefs, R.string.ftp_address, ""),
                Integer.parseInt(getStringPref(prefs, R.string.ftp_port, "22")));
        // Without a private key, the password is set on the session. The Base64-decoded ftp_key
        // value is registered with the client's auth under the session's user name.
        if (privateKey == null || privateKey.length() == 0) {
            session.setPassword(getStringPref(prefs, R.string.ftp_password, ""));
            client.getAuth().add(new SshKeyAuth(session.getUsername(),
                    Base64.decode(getStringPref(prefs, R.string.ftp_key, ""), Base64.DEFAULT)));
        }
        SftpClient sftp = null;
        try {
            session.setTimeout(30000);
            sftp = (SftpClient) session.openChannel("sftp");
            sftp.connect();
            // The remote path is built below the server's home folder; for example, home
            // "/home/u", path "photos" and file "a.jpg" give "/home/u/photos/a.jpg".
            String remote = sftp.getHomeDir() + "/" + path + "/" + source.getName();
            copy(source, new ProgressOutputStream(this, sftp.put(remote), source.length()));
        } finally {
            // sftp stays null if openChannel or connect failed, so only an opened channel is
            // disconnected; the session is always closed after it.
            if (sftp != null) {
                sftp.disconnect();
            }
            session.disconnect();
        }
    }

    @Override
    protected UploadResult upload(SharedPreferences prefs, Bundle extras, String file) {
        File source = new File(file);
        String path = extras.getString(getString(R.string.ftp_path));
        try {
            // Only "1" selects SFTP; any other value, including the default "0", uses FTP.
            if ("1".equals(getStringPref(prefs, R.string.ftp_type, "0"))) {
                uploadSftp(prefs, source, path);
            } else {
                uploadFtp(prefs, source, path);
            }
            return UploadResult.UPLOAD_OK;
        } catch (FtpException e) {
            Logger.logError(logTag, "FTP server refused the upload", e);
            showErrorMessage(e.getMessage());
            return UploadResult.UPLOAD_ERROR_FATAL;
        } catch (SshException e) {
            Logger.logError(logTag, "SSH server refused the upload", e);
            showErrorMessage(e.getMessage());
            return UploadResult.UPLOAD_ERROR_FATAL;
        } catch (FtpIllegalReplyException e) {
            Logger.logError(logTag, "Illegal FTP reply", e);
            return UploadResult.UPLOAD_ERROR;
        } catch (IOException e) {
            Logger.logError(logTag, "Error uploading", e);
            showErrorRes(R.string.uploading_notif_error_network);
            return UploadResult.UPLOAD_ERROR_NETWORK;
        }
    }

    @Override
    protected Bundle buildExtras(SharedPreferences prefs) {
        Bundle extras = new Bundle();
        // The path is copied into the extras so that upload reads it from there rather than from
        // the preferences.
        extras.putString(getString(R.string.ftp_path), getStringPref(prefs, R.string.ftp_path, ""));
        return extras;
    }

    @Override
    protected int getNotificationId() {
        return R.string.ftp_address;
    }

    @Override
    public int getUploadType() {
        return R.drawable.logo_ftp;
    }

    @Override
    public Class getServiceClass() {
        return FtpPreferences.class;
    }

    @Override
    public String getServiceName() {
        return "FTP";
    }
}

/*
 * Lists the remote subfolders under a given path for the folder picker, using the account settings
 * saved by FtpAuthenticate. When the saved type is "1" it opens an SFTP channel. Password logins
 * also register the saved ftp_key (Base64-decoded) as an SshKeyAuth, while key logins pass the
 * stored key to addIdentity. Otherwise it logs in over FTP with the saved security mode. Any error
 * message is collected during the attempt and raised as a ServiceException only after the
 * connections are closed.
 */
package com.elnolia.uploader.services.ftp;

import android.app.Activity;
import android.os.Bundle;
import android.util.Base64;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.services.ServiceException;
import com.elnolia.uploader.services.ServicePreferences;
import com.elnolia.uploader.services.ftp.a.FtpClient;
import com.elnolia.uploader.services.ftp.a.FtpFileEntry;
import com.elnolia.uploader.services.ftp.b.SftpChannel;
import com.elnolia.uploader.services.ftp.b.SftpClient;
import com.elnolia.uploader.services.ftp.b.SftpEntry;
import com.elnolia.uploader.services.ftp.b.SshClient;
import com.elnolia.uploader.services.ftp.b.SshKeyAuth;
import com.elnolia.uploader.services.ftp.b.SshSession;
import com.elnolia.uploader.util.Logger;

import java.util.HashMap;
import java.util.Map;

/**
 * Ftp(s) Preferences
 */
public class FtpPreferences extends ServicePreferences {

    @Override
    protected int getPreferencesXml() {
        return R.xml.preferences_ftp;
    }

    @Override
    protected void initDefaults() {
    }

    @Override
    protected int[] getAlbumPathIds() {
        // The album path and the album id both map to the same ftp_path preference.
        return new int[]{R.string.ftp_path};
    }

    @Override
    protected int[] getAlbumIds() {
        return new int[]{R.string.ftp_path};
    }

    /**
     * Returns a map from folder path to folder name. args[1], when present, is the parent path to
     * list; an empty or missing value means the start folder.
     */
    @Override
    protected Map loadAlbums(Activity context, Object... args)
            throws ServiceException {
        StringBuilder exception = new StringBuilder();
        Map folders = new HashMap<String, String>();

        String path = "";
        if (args != null && args.length > 1 && args[1] != null) {
            path = args[1].toString();
        }

        // Type "1" is SFTP, as written by FtpAuthenticate; the default "0" selects FTP.
        if ("1".equals(getPref(R.string.ftp_type, "0"))) {
            SshSession ftp = null;
            SshClient client = null;
            SftpChannel sftp = null;

            try {
                client = new SshClient(getContext().getApplicationContext());
                String priv_key_url = getPref(R.string.ftp_private_key, "");
                if (priv_key_url != null && !priv_key_url.isEmpty()) {
                    client.addIdentity(priv_key_url);
                }

                // The port defaults to "21" even for SFTP, so this relies on the port saved at
                // setup.
                ftp = client.connect(getPref(R.string.ftp_username, ""),
                        getPref(R.string.ftp_address, ""), Integer
                                .parseInt(getPref(R.string.ftp_port, "21")));

                if (priv_key_url == null || priv_key_url.isEmpty()) {
                    ftp.setPassword(getPref(R.string.ftp_password, ""));
                    // Without a private key, the saved ftp_key host key is decoded from Base64 and
                    // added under the session's username.
                    client.getAuth().add(new SshKeyAuth(ftp.getUsername(),
                            Base64.decode(getPref(R.string.ftp_key, ""),
                                    Base64.DEFAULT)));
                }

                ftp.setTimeout(30000);
                sftp = ftp.openChannel("sftp");
                sftp.connect();

                // Lists relative to the home directory. For example, path "photos" lists
                // "<home>/photos/", and an empty path lists "<home>/".
                for (Object entry : ((SftpClient) sftp)
                        .listEntries(((SftpClient) sftp).getHomeDir() + "/"
                                + path)) {
                    SftpEntry ftpentry = (SftpEntry) entry;

                    if (ftpentry.getAttrs().isDirectory()
                            && !".".equals(ftpentry.getName())
                            && !"..".equals(ftpentry.getName())) {
                        // Keys join the parent path and the name, so subfolder "raw" under
                        // "photos" becomes "photos/raw" and, at the top level, "/raw". The "." and
                        // ".." entries are skipped.
                        folders.put(path + "/" + ftpentry.getName(),
                                ftpentry.getName());
                    }
                }
            } catch (Exception e) {
                Logger.logError(logTag, "Error checking path", e);
                // Errors are stored rather than thrown so the finally block can close the channel
                // and the session first.
                exception.append(e.getLocalizedMessage());
            } finally {
                if (sftp != null) {
                    sftp.disconnect();
                }

                if (ftp != null) {
                    ftp.disconnect();
                }
            }
        } else {
            FtpClient ftp = new FtpClient(getContext(), null, 0L);
            // The saved security value must parse as an int, because this runs outside the try
            // block.
            ftp.setSecurity(Integer.parseInt(getPref(context,
                    R.string.ftp_security, String.valueOf(0))));
            try {
                ftp.connect(getPref(context, R.string.ftp_address), Integer
                        .parseInt(getPref(context, R.string.ftp_port, "21")));

                if (ftp.isConnected()) {
                    ftp.login(getPref(context, R.string.ftp_username),
                            getPref(context, R.string.ftp_password));

                    if (ftp.isLoggedIn()) {
                        if (path == null || path.length() == 0) {
                            // With no path given, the listing starts at the server's current
                            // directory, and the keys then start with that absolute directory.
                            path = ftp.getCurrentDir();
                        }

                        for (FtpFileEntry entry : ftp.listFiles(path)) {
                            // Only entries whose getType() is 1 are added as folders.
                            if (entry.getType() == 1) {
                                folders.put(path + "/" + entry.getName(),
                                        entry.getName());
                            }
                        }
                    }
                } else {
                    // A connection that ends up not connected is reported through the same
                    // exception path as thrown errors.
                    exception.append("FTP server refused connection.");
                }
            } catch (Exception e) {
                Logger.logError(logTag, "Error checking path", e);
                exception.append(e.getLocalizedMessage());
            } finally {
                try {
                    ftp.disconnect(true);
                } catch (Exception ignored) {
                }
            }
        }

        if (exception.length() > 0) {
            // Raised after the cleanup above, so no connection is left open.
            throw new ServiceException(this, exception.toString());
        }

        return folders;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Attaches the folder picker to the ftp_folders view.
        addFolderPicker(R.id.ftp_folders, new int[]{R.id.ftp_folders},
                new int[]{});
    }
}

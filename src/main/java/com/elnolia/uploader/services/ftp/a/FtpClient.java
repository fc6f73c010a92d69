/*
 * Wraps the commons-net FTP client for a single upload: connect opens the control connection,
 * login signs in and sets up the transfer, and storeFile with completeStore sends one file.
 * Security level 1 creates an implicit-TLS FTPSClient, 2 an explicit one, and 0 a plain FTPClient.
 * client is null until connect runs, so connect must be called first.
 */
package com.elnolia.uploader.services.ftp.a;

import android.content.Context;

import com.elnolia.uploader.util.ProgressOutputStream;

import org.apache.commons.net.MalformedServerReplyException;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;
import org.apache.commons.net.ftp.FTPSClient;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;

/**
 * FTP client over commons-net. Security 0 is plain FTP, 1 implicit TLS (FTPS) and 2 explicit TLS
 * (FTPES). Refused commands throw FtpException; an upload reports its progress through the
 * context against totalBytes.
 */
public class FtpClient {
    private final Context context;
    private final long totalBytes;
    private final FtpSettings settings = new FtpSettings();
    private int security;
    private FTPClient client;
    private boolean loggedIn;

    public FtpClient(Context context, File source, long totalBytes) {
        this.context = context;
        this.totalBytes = totalBytes;
    }

    public void setSecurity(int security) {
        this.security = security;
    }

    public FtpSettings getSettings() {
        return settings;
    }

    /**
     * Turns a false result from commons-net into an FtpException carrying the last reply code and
     * its trimmed text.
     */
    private void check(boolean ok) throws FtpException {
        if (!ok) {
            throw new FtpException(client.getReplyCode(), client.getReplyString().trim());
        }
    }

    public void connect(String host, int port) throws IOException, FtpIllegalReplyException, FtpException {
        client = security == 0 ? new FTPClient() : new FTPSClient(security == 1);
        // Timeouts are applied only when positive; otherwise the commons-net defaults stay in
        // place.
        if (settings.timeoutMillis > 0) {
            client.setConnectTimeout(settings.timeoutMillis);
            client.setDefaultTimeout(settings.timeoutMillis);
            client.setDataTimeout(settings.timeoutMillis);
        }
        try {
            client.connect(host, port);
        } catch (MalformedServerReplyException e) {
            throw new FtpIllegalReplyException(e.getMessage());
        }
        // The exception is built before disconnect so that it carries the greeting reply rather
        // than state reset by closing.
        if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
            FtpException refused = new FtpException(client.getReplyCode(), client.getReplyString().trim());
            client.disconnect();
            throw refused;
        }
    }

    public void login(String user, String password) throws IOException, FtpIllegalReplyException, FtpException {
        try {
            check(client.login(user, password));
            // PBSZ 0 and PROT P make TLS sessions protect the data channel as well as the control
            // channel.
            if (security != 0) {
                ((FTPSClient) client).execPBSZ(0);
                ((FTPSClient) client).execPROT("P");
            }
            // Passive mode and binary type are set only after login; binary keeps the file's bytes
            // unchanged.
            client.enterLocalPassiveMode();
            check(client.setFileType(FTP.BINARY_FILE_TYPE));
        } catch (MalformedServerReplyException e) {
            throw new FtpIllegalReplyException(e.getMessage());
        }
        // Reached only when every login step succeeded.
        loggedIn = true;
    }

    public boolean isConnected() {
        return client != null && client.isConnected();
    }

    public boolean isLoggedIn() {
        return loggedIn;
    }

    public String getCurrentDir() throws IOException {
        return client.printWorkingDirectory();
    }

    public void changeDirectory(String path) throws IOException, FtpException {
        check(client.changeWorkingDirectory(path));
    }

    public FtpFileEntry[] listFiles(String path) throws IOException {
        FTPFile[] files = client.listFiles(path);
        FtpFileEntry[] entries = new FtpFileEntry[files.length];
        for (int i = 0; i < files.length; i++) {
            entries[i] = new FtpFileEntry(files[i]);
        }
        return entries;
    }

    /** A stream that stores the file under the name in the current folder, reporting progress */
    public OutputStream storeFile(String name) throws IOException, FtpException {
        // storeFileStream returns null when the server refuses the transfer; check then throws
        // with that reply.
        OutputStream out = client.storeFileStream(name);
        check(out != null);
        return new ProgressOutputStream(context, out, totalBytes);
    }

    /** Ends a storeFile whose stream is closed */
    public void completeStore() throws IOException, FtpException {
        // completePendingCommand reads the server's reply after the data transfer, so a refused
        // store is detected here.
        check(client.completePendingCommand());
    }

    public void disconnect(boolean sendQuit) throws IOException {
        // Does nothing if connect was never called or the connection has already dropped.
        if (client != null && client.isConnected()) {
            if (sendQuit) {
                client.logout();
            }
            client.disconnect();
        }
    }
}

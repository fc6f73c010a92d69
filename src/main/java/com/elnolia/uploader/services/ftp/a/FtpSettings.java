package com.elnolia.uploader.services.ftp.a;

/**
 * Connection settings of an FtpClient.
 */
public class FtpSettings {
    int timeoutMillis;

    /** Connect, command and data timeout, in seconds */
    public void setTimeout(int seconds) {
        timeoutMillis = seconds * 1000;
    }
}

package com.elnolia.uploader.services.ftp.a;

/**
 * The FTP server sent a reply that can't be read.
 */
public class FtpIllegalReplyException extends Exception {
    public FtpIllegalReplyException(String message) {
        super(message);
    }
}

package com.elnolia.uploader.services.ftp.a;

/**
 * The FTP server refused a command; the message is its reply.
 */
public class FtpException extends Exception {
    private final int code;

    public FtpException(int code, String reply) {
        super(reply);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}

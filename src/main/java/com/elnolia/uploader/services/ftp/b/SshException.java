package com.elnolia.uploader.services.ftp.b;

/**
 * An SSH connection, login or host key failure.
 */
public class SshException extends Exception {
    public SshException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}

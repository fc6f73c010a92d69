package com.elnolia.uploader.services.ftp.a;

import org.apache.commons.net.ftp.FTPFile;

/**
 * One entry of a remote folder listing.
 */
public class FtpFileEntry {
    public static final int TYPE_DIRECTORY = FTPFile.DIRECTORY_TYPE;
    private final FTPFile file;

    FtpFileEntry(FTPFile file) {
        this.file = file;
    }

    /** TYPE_DIRECTORY (1) for a folder */
    public int getType() {
        return file.getType();
    }

    public String getName() {
        return file.getName();
    }
}

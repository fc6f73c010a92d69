/*
 * Wraps JSch's attributes of one listed remote file and exposes only whether it is a folder.
 */
package com.elnolia.uploader.services.ftp.b;

import com.jcraft.jsch.SftpATTRS;

/**
 * Attributes of a remote file.
 */
public class SftpAttrs {
    private final SftpATTRS attrs;

    SftpAttrs(SftpATTRS attrs) {
        this.attrs = attrs;
    }

    public boolean isDirectory() {
        return attrs.isDir();
    }
}

/*
 * Wraps one JSch listing entry, giving its file name and its attributes; each getAttrs call makes
 * a new SftpAttrs wrapper.
 */
package com.elnolia.uploader.services.ftp.b;

import com.jcraft.jsch.ChannelSftp;

/**
 * One entry of a remote folder listing.
 */
public class SftpEntry {
    private final ChannelSftp.LsEntry entry;

    SftpEntry(ChannelSftp.LsEntry entry) {
        this.entry = entry;
    }

    public SftpAttrs getAttrs() {
        return new SftpAttrs(entry.getAttrs());
    }

    public String getName() {
        return entry.getFilename();
    }
}

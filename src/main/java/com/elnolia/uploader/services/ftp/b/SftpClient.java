/*
 * Runs SFTP commands on a JSch SFTP channel that SshSession.openChannel creates, after the
 * inherited connect has opened it. Each call turns a JSch SftpException into an SshException.
 */
package com.elnolia.uploader.services.ftp.b;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.SftpException;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * SFTP on an SSH session: listing, home folder and upload.
 */
public class SftpClient extends SftpChannel {
    private final ChannelSftp sftp;

    SftpClient(ChannelSftp sftp) {
        super(sftp);
        this.sftp = sftp;
    }

    public List<SftpEntry> listEntries(String path) throws SshException {
        List<SftpEntry> entries = new ArrayList<SftpEntry>();
        try {
            // ls returns an untyped collection, so each element is cast to LsEntry and wrapped,
            // and callers see only SftpEntry objects.
            for (Object entry : sftp.ls(path)) {
                entries.add(new SftpEntry((ChannelSftp.LsEntry) entry));
            }
        } catch (SftpException e) {
            throw new SshException(e);
        }
        return entries;
    }

    public String getHomeDir() throws SshException {
        try {
            return sftp.getHome();
        } catch (SftpException e) {
            throw new SshException(e);
        }
    }

    /** A stream that writes the remote file */
    public OutputStream put(String remotePath) throws SshException {
        try {
            // OVERWRITE replaces an existing remote file instead of appending or resuming; the
            // upload completes when the caller closes the returned stream.
            return sftp.put(remotePath, ChannelSftp.OVERWRITE);
        } catch (SftpException e) {
            throw new SshException(e);
        }
    }
}

/*
 * Wraps a JSch session made by SshClient.connect. setPassword and setTimeout only configure it,
 * while getHostKeyInfo and openChannel first connect it through connected(). The client's
 * hostKeyAdded flag, read when the session connects, decides whether the server's key must match a
 * stored key.
 */
package com.elnolia.uploader.services.ftp.b;

import com.jcraft.jsch.ChannelSftp;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

/**
 * An SSH session that connects on the first call that needs the server.
 */
public class SshSession {
    private final SshClient client;
    private final Session session;

    SshSession(SshClient client, Session session) {
        this.client = client;
        this.session = session;
    }

    /**
     * Connects only once, so later calls on an open session do nothing. Without an added host key,
     * strict checking is turned off, so an unknown server key is accepted and getHostKeyInfo can
     * then read it.
     */
    private void connected() throws SshException {
        if (!session.isConnected()) {
            if (!client.hostKeyAdded) {
                session.setConfig("StrictHostKeyChecking", "no");
            }
            try {
                session.connect();
            } catch (JSchException e) {
                throw new SshException(e);
            }
        }
    }

    public void setPassword(String password) {
        session.setPassword(password);
    }

    public void setTimeout(int millis) throws SshException {
        try {
            session.setTimeout(millis);
        } catch (JSchException e) {
            throw new SshException(e);
        }
    }

    public String getUsername() {
        return session.getUserName();
    }

    public SshHostKey getHostKeyInfo() throws SshException {
        connected();
        return new SshHostKey(session.getHostKey());
    }

    public SftpChannel openChannel(String type) throws SshException {
        connected();
        try {
            // The channel is cast to ChannelSftp, so any type other than "sftp" fails with a
            // ClassCastException.
            return new SftpClient((ChannelSftp) session.openChannel(type));
        } catch (JSchException e) {
            throw new SshException(e);
        }
    }

    public void disconnect() {
        session.disconnect();
    }
}

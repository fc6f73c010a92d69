/*
 * Wraps a JSch channel so that callers connect and disconnect it without JSch types; a
 * JSchException from connect is rethrown as SshException, keeping its message and cause.
 */
package com.elnolia.uploader.services.ftp.b;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.JSchException;

/**
 * A channel of an SSH session.
 */
public class SftpChannel {
    final Channel channel;

    SftpChannel(Channel channel) {
        this.channel = channel;
    }

    public void connect() throws SshException {
        try {
            channel.connect();
        } catch (JSchException e) {
            throw new SshException(e);
        }
    }

    public void disconnect() {
        channel.disconnect();
    }
}

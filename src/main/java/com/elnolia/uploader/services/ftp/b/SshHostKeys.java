package com.elnolia.uploader.services.ftp.b;

import com.jcraft.jsch.HostKey;
import com.jcraft.jsch.JSchException;

/**
 * The host keys an SshClient trusts. A key is trusted for the host of the client's last session.
 */
public class SshHostKeys {
    final SshClient client;

    SshHostKeys(SshClient client) {
        this.client = client;
    }

    public void add(SshKeyAuth auth) throws SshException {
        try {
            client.jsch.getHostKeyRepository().add(new HostKey(client.hostName, auth.key), null);
            client.hostKeyAdded = true;
        } catch (JSchException e) {
            throw new SshException(e);
        }
    }
}

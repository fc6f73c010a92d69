package com.elnolia.uploader.services.ftp.b;

import com.jcraft.jsch.HostKey;

/**
 * The key a server presented.
 */
public class SshHostKey {
    private final HostKey key;

    SshHostKey(HostKey key) {
        this.key = key;
    }

    /** The key, Base64 encoded */
    public String getKey() {
        return key.getKey();
    }

    public String getFingerprint(SshClient client) {
        return key.getFingerPrint(client.jsch);
    }
}

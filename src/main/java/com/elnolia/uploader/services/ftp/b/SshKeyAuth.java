package com.elnolia.uploader.services.ftp.b;

/**
 * A host key the user accepted.
 */
public class SshKeyAuth {
    final String name;
    final byte[] key;

    public SshKeyAuth(String name, byte[] key) {
        this.name = name;
        this.key = key;
    }
}

package com.elnolia.uploader.services.ftp.b;

import android.content.Context;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.util.Properties;

/**
 * SSH client over JSch. The identity is the private key's text, not a file path.
 */
public class SshClient {
    final JSch jsch = new JSch();
    /** Host of the last session, as host keys name it */
    String hostName;
    /** A host key was accepted; without one, the server's key is taken as it is */
    boolean hostKeyAdded;
    /** Options for this client's sessions */
    private final Properties config = new Properties();

    public SshClient(Context context) {
    }

    /** Sets a JSch option for every later session of this client */
    public void setConfig(String key, String value) {
        config.put(key, value);
    }

    public void addIdentity(String privateKey) throws SshException {
        try {
            jsch.addIdentity("key", privateKey.getBytes(), null, null);
        } catch (JSchException e) {
            throw new SshException(e);
        }
    }

    /** A session for the user at host:port; it connects when first used */
    public SshSession connect(String user, String host, int port) throws SshException {
        hostName = port == 22 ? host : "[" + host + "]:" + port;
        try {
            Session session = jsch.getSession(user, host, port);
            session.setConfig(config);
            return new SshSession(this, session);
        } catch (JSchException e) {
            throw new SshException(e);
        }
    }

    public SshHostKeys getAuth() {
        return new SshHostKeys(this);
    }
}

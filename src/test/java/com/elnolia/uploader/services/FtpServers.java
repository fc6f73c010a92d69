/*
 * Starts real FTP and SFTP servers on the loopback address for the FTP tests, each letting the
 * single user USER log in with PASSWORD to a given home folder. home makes a temporary folder, and
 * ftp or sftp starts a server rooted there and returns the port the app should dial. Neither
 * method keeps a handle to stop its server.
 */
package com.elnolia.uploader.services;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;

/**
 * Real FTP (Apache FtpServer) and SFTP (Apache MINA SSHD) servers on loopback ports, each with
 * one user and its own home folder.
 */
final class FtpServers {
    /**
     * FtpTest types these into the sign-in form.
     */
    static final String USER = "tester";
    static final String PASSWORD = "secret";

    private FtpServers() {
    }

    /**
     * Binding port 0 lets the system pick an unused port, which is released before returning;
     * FtpTest also dials such a port with nothing listening to get a refused connection.
     */
    static int freePort() throws Exception {
        ServerSocket socket = new ServerSocket(0);
        int port = socket.getLocalPort();
        socket.close();
        return port;
    }

    /** Starts an FTP server with its user at home; returns its port */
    static int ftp(File home) throws Exception {
        // Ensures the home folder exists before the user is given it as home directory.
        home.mkdirs();
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setServerAddress("127.0.0.1");
        int port = freePort();
        listener.setPort(port);
        factory.addListener("default", listener.createListener());
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName(USER);
        user.setPassword(PASSWORD);
        user.setHomeDirectory(home.getAbsolutePath());
        // WritePermission lets the user store uploaded files; the user's authorities hold nothing
        // else.
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        users.save(user);
        factory.setUserManager(users);
        FtpServer server = factory.createServer();
        server.start();
        return port;
    }

    /** Starts an SFTP server with its user at home; returns its port */
    static int sftp(File home) throws Exception {
        home.mkdirs();
        SshServer server = SshServer.setUpDefaultServer();
        server.setHost("127.0.0.1");
        // Port 0 lets SSHD choose; getPort after start gives the bound port.
        server.setPort(0);
        // The generated host key is kept in target/sftp-host-key and loaded again when present, so
        // the server's key stays the same across tests.
        server.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(Paths.get("target/sftp-host-key")));
        // Accepts only the one user name and password pair.
        server.setPasswordAuthenticator((user, password, session) -> USER.equals(user) && PASSWORD.equals(password));
        server.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        // Maps the SFTP root onto home, so /Trips on the server is home/Trips on disk.
        server.setFileSystemFactory(new VirtualFileSystemFactory(home.toPath()));
        server.start();
        return server.getPort();
    }

    static File home(String name) throws Exception {
        File home = Files.createTempDirectory(name).toFile();
        // deleteOnExit removes a directory only if it is empty when the JVM exits.
        home.deleteOnExit();
        return home;
    }
}

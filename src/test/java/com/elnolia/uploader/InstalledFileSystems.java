package com.elnolia.uploader;

import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

import java.nio.file.spi.FileSystemProvider;

/**
 * Lists the JVM's installed file systems before any test runs, outside Robolectric's sandbox.
 * sshd-sftp installs one whose constructor loads sshd classes through the thread's class loader:
 * inside the sandbox that loader gives a second copy of them and the list can't be made, so
 * Robolectric can't copy its fonts out of its jar.
 */
public class InstalledFileSystems extends RunListener {
    @Override
    public void testRunStarted(Description description) {
        FileSystemProvider.installedProviders();
    }
}

/*
 * Retries FolderWatcher.startWatching from a Timer. The tenth run records a failure event in
 * GeotagDatabase instead, so a missing folder is retried at most nine times.
 */
package com.elnolia.uploader.service;

import com.elnolia.uploader.db.GeotagDatabase;

import java.util.TimerTask;

class WatchRetryTask extends TimerTask {
    final FolderWatcher owner;
    WatchRetryTask(FolderWatcher watcher) {
        owner = watcher;
    }

    @Override
    public void run() {
        owner.failedAttempts++;
        if (owner.failedAttempts < 10) {
            owner.startWatching();
        } else {
            GeotagDatabase.getInstance(owner.service.getApplicationContext()).addEvent(
                "0", "Unable to start monitoring of folder \"" + owner.path + "\".");
        }
    }
}

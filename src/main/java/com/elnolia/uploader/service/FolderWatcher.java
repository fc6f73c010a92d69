/*
 * Watches one folder for files that finish writing or are moved in, filters each by MIME type
 * against the file-type preferences, and records it in GeotagDatabase for every target. New files
 * reach MonitorService through one call per target. Files found by uploadExisting are marked
 * uploaded instead, followed by one call with null path and target. While the folder is missing,
 * startWatching retries every 30 s through WatchRetryTask. The stopped flag and a lock on the path
 * string keep a stop from being undone by a late start.
 */
package com.elnolia.uploader.service;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.os.FileObserver;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.db.AppPreferences;
import com.elnolia.uploader.db.GeotagDatabase;
import com.elnolia.uploader.util.Logger;
import com.elnolia.uploader.util.UploadUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

class FolderWatcher extends FileObserver {

    final String path;
    /**
     * Advanced and checked only by WatchRetryTask, and never reset here.
     */
    int failedAttempts;
    final MonitorService service;

    private boolean stopped;
    /**
     * Starts with the constructor's target. addTarget appends more without checking for
     * duplicates.
     */
    private final List<String> targets;

    public FolderWatcher(MonitorService service, String path, String target) {
        super(path, FileObserver.CLOSE_WRITE | FileObserver.MOVED_TO);
        this.service = service;
        this.path = path;
        targets = new ArrayList<String>();
        targets.add(target);
        stopped = false;
    }

    /**
     * A null MIME type leaves uploadOk true, so the file is still recorded. Example with the
     * defaults (all off, image on, video off): "image/jpeg" gives true, while "video/mp4" and
     * "application/pdf" give false.
     */
    private void processNewFile(String name, boolean isExisting) {
        String path = this.path + File.separatorChar + name;
        Logger.logVerbose(MonitorService.TAG, "new file: \"" + path + "\"");
        File f = new File(path);
        String mime = UploadUtils.getMimeType(service.getApplicationContext(), f);
        boolean uploadOk = true;
        if (mime == null) {
            Logger.logWarning(MonitorService.TAG, "mimetype unavailable!");
        } else {
            SharedPreferences prefs = AppPreferences.getPreferences(service.getApplicationContext());
            boolean allOk = prefs.getBoolean(service.getString(R.string.pref_filetype_all), false);
            boolean imageOk = prefs.getBoolean(service.getString(R.string.pref_filetype_image), true);
            boolean videoOk = prefs.getBoolean(service.getString(R.string.pref_filetype_video), false);
            boolean isImage = mime.contains("image");
            boolean isVideo = mime.contains("video");

            if (isImage) {
                uploadOk = allOk | imageOk;
            } else if (isVideo) {
                uploadOk = allOk | videoOk;
            } else {
                uploadOk = allOk;
            }

            Logger.logVerbose(MonitorService.TAG, "mimetype=" + mime
                    + ", " + String.valueOf(uploadOk));
        }
        if (uploadOk) {
            GeotagDatabase db = GeotagDatabase.getInstance(service.getBaseContext());
            db.addFile(path, targets);
            for (String target : targets) {
                if (isExisting) {
                    db.markUploaded(path, target);
                } else {
                    service.callUploaderService(path, target, false);
                }
            }
            // Runs once after the per-target loop, so an existing file causes one service call
            // however many targets there are.
            if (isExisting) {
                service.callUploaderService(null, null, false);
            }
        }
    }

    /**
     * Lists only the folder's direct children and skips anything that is not a regular file.
     */
    public void uploadExisting() {
        Logger.logVerbose(MonitorService.TAG, "preparing upload all for path=\"" + path + "\"");
        File folder = new File(path);
        // Null when the folder can't be listed
        File[] files = folder.listFiles();
        if (folder != null && folder.exists() && folder.isDirectory() && files != null) {
            Logger.logVerbose(MonitorService.TAG,
                    "...found " + String.valueOf(files.length));
            for (File f : files) {
                if (f.isFile()) {
                    processNewFile(f.getName(), true);
                }
            }
        }
    }

    public void addTarget(String target) {
        targets.add(target);
    }

    @Override
    @SuppressLint("DefaultLocale")
    public void onEvent(int event, String path) {
        // Each flag is masked out because event may carry other bits. path here is the name
        // relative to the watched folder.
        if ((event & FileObserver.CLOSE_WRITE) == FileObserver.CLOSE_WRITE
                || (event & FileObserver.MOVED_TO) == FileObserver.MOVED_TO) {
            processNewFile(path, false);
        }
    }

    @Override
    public void startWatching() {
        if (!stopped) {
            File f = new File(path);
            if (f.exists() == false) {
                Logger.logWarning(MonitorService.TAG,
                        "The path \"" + path + "\" did not exist (yet). Waiting 30s...");
                Timer timer = new Timer();
                timer.schedule(new WatchRetryTask(this), 30000);
            } else {
                Logger.logDebug(MonitorService.TAG, "starting watching \"" + path + "\"");
                // stopped is checked again under the same lock stopWatching takes, so a stop that
                // races this start is not followed by a start.
                synchronized (this.path) {
                    if (!stopped) {
                        super.startWatching();
                    }
                }
            }
        }
    }

    @Override
    public void stopWatching() {
        Logger.logDebug(MonitorService.TAG, "stopping watching \"" + path + "\"");
        // Set before taking the lock so a pending retry sees it and backs off. It is never
        // cleared, so this watcher cannot be started again.
        stopped = true;
        synchronized (path) {
            super.stopWatching();
        }
    }

}

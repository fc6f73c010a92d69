/*
 * Queues files waiting for a geotag and runs a Looper thread that hosts WorkerHandler and starts a
 * GpsLocator. Each fix arriving through WorkerHandler writes the current coordinates to every
 * queued entry. The finished message calls finish, which quits the Looper, settles each entry in
 * GeotagDatabase, clears the queue and asks UploaderService to schedule an upload. A new thread,
 * with coordinates reset to zero, starts whenever a file arrives and none is alive.
 */
package com.elnolia.uploader.service;

import android.os.Handler;
import android.os.Looper;

import com.elnolia.uploader.db.GeotagDatabase;
import com.elnolia.uploader.util.Logger;

import java.util.ArrayList;
import java.util.List;

class GeotagWorker implements Runnable {
    double latitude;
    double longitude;
    double altitude;
    final UploaderService service;
    private final List<GeotagEntry> items;
    private Thread thread;
    private Handler handler;

    GeotagWorker(UploaderService service) {
        this.service = service;
        this.items = new ArrayList<GeotagEntry>();
    }

    /**
     * Writes to every queued entry, not only the newest, so entries added before a fix receive it
     * when it arrives.
     */
    final void writeGeotags() {
        synchronized (items) {
            GeotagDatabase db = GeotagDatabase.getInstance(service.getBaseContext());
            for (GeotagEntry ge : items) {
                Logger.logDebug(UploaderService.TAG, "updating geotag in \"" + ge.path
                        + "\" for \"" + ge.uuid + "\"");
                db.updateGeotag(ge.path, ge.uuid, latitude, longitude, altitude);
            }
        }
    }

    /**
     * Runs on the thread that dispatched the finished message, not on this worker's Looper. An
     * entry whose state from serviceBinder is 2 is marked uploaded. Any other state, or a missing
     * or dead binder, removes the entry.
     */
    final void finish() {
        handler.getLooper().quit();
        GeotagDatabase db = GeotagDatabase.getInstance(service.getBaseContext());
        synchronized (items) {
            for (GeotagEntry ge : items) {
                boolean isUploaded = false;
                if (service.serviceBinder != null
                        && service.serviceBinder.isBinderAlive()) {
                    int uploadStatus = service.serviceBinder.getServiceState(ge.uuid);
                    if (uploadStatus == 2) {
                        isUploaded = true;
                    }
                }
                if (isUploaded) {
                    db.markUploaded(ge.path, ge.uuid);
                } else {
                    db.removeEntry(ge.path, ge.uuid);
                }
            }
            items.clear();
        }
        service.scheduleUpload();
    }

    public void addFile(String path, String uuid) {
        synchronized (items) {
            Logger.logDebug(UploaderService.TAG, "preparing file \"" + path + "\"");
            items.add(new GeotagEntry(service, path, uuid));
        }
        if (thread == null || !thread.isAlive()) {
            Logger.logDebug(UploaderService.TAG,
                    "GPS/Service thread does not exist or is dead! Creating!");
            latitude = 0;
            longitude = 0;
            altitude = 0;
            thread = new Thread(this, this.getClass().getName());
            thread.start();
        } else {
            // With a live thread the new entry gets the coordinates held now, which stay zero
            // until the first fix.
            writeGeotags();
        }
    }

    @Override
    public void run() {
        Logger.logDebug(UploaderService.TAG, "starting service/GPS Looper");
        Looper.prepare();
        handler = new WorkerHandler(this);
        Thread gpsThread = new Thread(new GpsLocator(service, handler), GpsLocator.class.getName());
        gpsThread.start();
        Logger.logDebug(UploaderService.TAG, "calling loop Looper");
        Looper.loop();
        Logger.logDebug(UploaderService.TAG, "finished service/GPS Looper");
    }

}

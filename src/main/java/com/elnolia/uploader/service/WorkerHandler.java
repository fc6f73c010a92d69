/*
 * Applies GpsLocator messages to its GeotagWorker. A fix copies the coordinates and writes them to
 * queued entries, and finished settles those entries.
 */
package com.elnolia.uploader.service;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.elnolia.uploader.util.Logger;

class WorkerHandler extends Handler {
    final GeotagWorker worker;
    WorkerHandler(GeotagWorker worker) {
        this.worker = worker;
    }

    @Override
    public void handleMessage(Message msg) {
        Logger.logDebug(UploaderService.TAG, "Looper message received");
        Bundle bundle = msg.getData();
        // Handled on the dispatching thread. A bundle with neither flag is only logged.
        if (bundle.getBoolean("fixed")) {
            worker.latitude = bundle.getDouble("lat");
            worker.longitude = bundle.getDouble("lon");
            worker.altitude = bundle.getDouble("alt");
            worker.writeGeotags();
        } else if (bundle.getBoolean("finished")) {
            worker.finish();
        }
    }
}

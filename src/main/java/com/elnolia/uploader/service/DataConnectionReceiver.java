/*
 * Asks the owning UploaderService to schedule an upload when a connectivity broadcast reports a
 * connected network. It also limits how often the listener may be registered again while it is
 * unregistered.
 */
package com.elnolia.uploader.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.elnolia.uploader.util.Logger;

class DataConnectionReceiver extends BroadcastReceiver {
    final UploaderService service;
    private boolean registered = false;
    private int attempts = 0;
    private long firstAttemptTime = 0;

    DataConnectionReceiver(UploaderService service) {
        this.service = service;
    }

    /**
     * Returns false only when the limit refuses, and then it does not register. Otherwise it
     * returns true, including when already registered. Example: calls made while unregistered at 0
     * s, 1 s and 2 s leave attempts at 3. A fourth call at 6 s raises it to 4 with 6000 ms
     * elapsed, so it resets attempts and returns false. After more than 5000 ms with 3 or fewer
     * attempts, the count resets and registration goes ahead.
     */
    public synchronized boolean register() {
        boolean ok = false;
        if (registered == false) {
            if (attempts == 0) {
                firstAttemptTime = System.currentTimeMillis();
                attempts++;
            } else {
                attempts++;
                if (System.currentTimeMillis() - firstAttemptTime > 5000) {
                    if (attempts > 3) {
                        unregister();
                        attempts = 0;
                        return ok;
                    }
                    attempts = 0;
                }
            }
            Logger.logDebug(UploaderService.TAG, "DataConnectionListener: register listener");
            service.registerReceiver(
                this, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
            );
            registered = true;
        }
        return true;
    }

    public synchronized void unregister() {
        if (registered == true) {
            Logger.logDebug(UploaderService.TAG, "DataConnectionListener: unregister listener");
            service.unregisterReceiver(this);
            registered = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The extra may be absent, so a null NetworkInfo is ignored, and disconnect events do
        // nothing.
        NetworkInfo ni = intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
        if (ni != null) {
            if (ni.isConnected()) {
                Logger.logDebug(UploaderService.TAG, "DataConnectionListener: callUploader");
                service.scheduleUpload();
            }
        }
    }
}

/*
 * Steers the GpsLocator Looper. Each message stops updates to the owner, then either switches to
 * GPS updates or quits the Looper so GpsLocator.run can finish.
 */
package com.elnolia.uploader.service;

import android.content.SharedPreferences;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Message;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.util.Logger;

class GpsLocationHandler extends Handler {
    final LocationManager manager;
    final SharedPreferences preferences;
    final GpsLocator owner;

    GpsLocationHandler(
        GpsLocator owner,
        LocationManager manager,
        SharedPreferences preferences) {
        this.owner = owner;
        this.manager = manager;
        this.preferences = preferences;
    }

    @Override
    public void handleMessage(Message msg) {
        // Runs on the caller's thread, since GpsLocator and GpsTimeoutTask use dispatchMessage. A
        // message with neither flag only removes updates, leaving the timeout to end the Looper.
        manager.removeUpdates(owner);
        // A "gps" message follows a network fix. GPS is requested only when
        // pref_geotag_gps_network is false (its default is true); otherwise locating ends here.
        if (msg.getData().getBoolean("gps") == true) {
            if (!preferences.getBoolean(
                owner.service.getResources().getString(R.string.pref_geotag_gps_network),
                true)) {
                Logger.logDebug(UploaderService.TAG, "locating with GPS");
                manager.requestLocationUpdates(
                    LocationManager.GPS_PROVIDER,
                    0, 0, owner
                );
            } else {
                Logger.logDebug(UploaderService.TAG, "not using GPS location");
                getLooper().quit();
            }
        } else if (msg.getData().getBoolean("finish") == true) {
            getLooper().quit();
        }
    }

}

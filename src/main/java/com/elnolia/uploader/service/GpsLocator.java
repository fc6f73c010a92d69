/*
 * Runs a Looper thread that requests location updates, passes fixes to the result handler and
 * always ends by sending "finished". run decides whether to locate at all, arms a timeout and
 * starts with the network provider when it is enabled. GpsLocationHandler then moves on to GPS or
 * quits. Each accurate fix goes to resultHandler as "fixed" and then to callbackHandler to refine
 * or stop. Both handlers are called through dispatchMessage, so their code runs on whichever
 * thread reports the fix or the timeout.
 */
package com.elnolia.uploader.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.db.AppPreferences;
import com.elnolia.uploader.util.Logger;

import java.util.Timer;

class GpsLocator implements LocationListener, Runnable {
    /**
     * Assigned in run before the timeout is armed, so GpsTimeoutTask finds it set.
     */
    Handler callbackHandler;
    final UploaderService service;
    private Handler resultHandler;
    /**
     * Set once in run from the last known GPS fix and not updated by later fixes.
     */
    private Location lastLocation;

    public GpsLocator(UploaderService service, Handler resultHandler) {
        this.service = service;
        this.lastLocation = null;
        this.resultHandler = resultHandler;
    }

    @Override
    public void onLocationChanged(Location location) {
        Logger.logDebug(UploaderService.TAG,
                "locationChanged:"
                        + " provider=" + location.getProvider()
                        + ", accuracy=" + location.hasAccuracy()
                        + ", lat=" + location.getLatitude()
                        + ", lon=" + location.getLongitude()
                        + ", alt=" + location.getAltitude()
        );
        // Fixes without an accuracy are ignored and leave the Looper waiting.
        if (location.hasAccuracy()) {
            // Example: a new fix 12 m from lastLocation is replaced by lastLocation, so the geotag
            // keeps the earlier coordinates. At 25 m the new fix is used.
            if (lastLocation != null && location.distanceTo(lastLocation) < 20) {
                Logger.logDebug(UploaderService.TAG,
                        "distance between actual and last known location less than 20");
                location = lastLocation;
            }
            Message message = Message.obtain();
            Bundle bundle = new Bundle();
            bundle.putBoolean("fixed", true);
            bundle.putDouble("lat", location.getLatitude());
            bundle.putDouble("lon", location.getLongitude());
            bundle.putDouble("alt", location.getAltitude());
            message.setData(bundle);
            resultHandler.dispatchMessage(message);

            message = Message.obtain();
            bundle = new Bundle();
            // A network fix asks for GPS refinement, and a fix from any other provider ends
            // locating.
            if (location.getProvider().equals(LocationManager.NETWORK_PROVIDER)) {
                bundle.putBoolean("gps", true);
            } else {
                bundle.putBoolean("finish", true);
            }
            message.setData(bundle);
            callbackHandler.dispatchMessage(message);

        }
    }

    @Override
    public void onProviderDisabled(String provider) {
        Logger.logDebug(UploaderService.TAG, "onProviderDisabled: " + provider);
    }

    @Override
    public void onProviderEnabled(String provider) {
        Logger.logDebug(UploaderService.TAG, "onProviderEnabled: " + provider);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
        Logger.logDebug(UploaderService.TAG,
                "onStatusChanged: provider=" + provider
                        + ", status=" + String.valueOf(status)
                        + ", bundle=" + extras.toString()
        );
    }

    @Override
    public void run() {
        Logger.logDebug(UploaderService.TAG, "preparing GPS Looper");
        Looper.prepare();
        SharedPreferences prefs
                = AppPreferences.getPreferences(service.getApplicationContext());

        Timer gpsTimer = new Timer();
        final LocationManager locMgr
                = (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);
        callbackHandler = new GpsLocationHandler(this,locMgr, prefs);
        // Locating needs all three conditions: airplane mode off, pref_geotag_gps on (default
        // true), and the GPS or network provider enabled. Otherwise the Looper is skipped and
        // finished is sent at once.
        boolean useGps = !service.isAirplaneModeOn();
        if (useGps) {
            useGps = prefs.getBoolean(
                    service.getResources().getString(R.string.pref_geotag_gps),
                    true
            );
        }
        if (useGps) {
            useGps = (locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || locMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            );
        }

        if (useGps) {
            Logger.logDebug(UploaderService.TAG, "gps timeout="
                    + prefs.getInt(service.getResources().getString(
                            R.string.pref_geotag_timeout), 60) * 1000
            );
            // The preference holds seconds, so the default 60 becomes a 60000 ms timeout, after
            // which GpsTimeoutTask sends finish.
            gpsTimer.schedule(new GpsTimeoutTask(this), prefs.getInt(
                    service.getResources().getString(R.string.pref_geotag_timeout), 60) * 1000
            );
            Logger.logDebug(UploaderService.TAG,
                    "network=" + locMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
                            + ", gps=" + locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER)
            );
            lastLocation = locMgr.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            // When only GPS is enabled but pref_geotag_gps_network is true, no updates are
            // requested and only the timeout ends the Looper.
            if (locMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                Logger.logDebug(UploaderService.TAG, "initial locating with network");
                locMgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
            } else if (locMgr.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    && !prefs.getBoolean(service.getResources().getString(
                            R.string.pref_geotag_gps_network), true)) {
                Logger.logDebug(UploaderService.TAG, "initial locating with GPS");
                locMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, this);
            }
            // Blocks until GpsLocationHandler quits this Looper.
            Looper.loop();
        }
        Logger.logDebug(UploaderService.TAG, "finishing GPS Looper");
        // Cancelling here stops a timeout from firing after the Looper has ended.
        gpsTimer.cancel();
        Message message = Message.obtain();
        Bundle bundle = new Bundle();
        bundle.putBoolean("finished", true);
        message.setData(bundle);
        // Reaches WorkerHandler, whose finish settles the queued entries, on every path out of
        // run.
        resultHandler.dispatchMessage(message);
    }
}

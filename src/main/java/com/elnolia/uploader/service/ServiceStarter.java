/*
 * Broadcast receiver that starts MonitorService. It either forwards an intent carried in the
 * service extra or builds one from the stored list of service ids. Before anything else it
 * initialises logging and chains an analytics exception reporter in front of the existing default
 * uncaught-exception handler.
 */
package com.elnolia.uploader.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.db.AppPreferences;
import com.elnolia.uploader.util.Logger;
import com.google.android.gms.analytics.ExceptionReporter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Receiver that starts the monitor service at boot or on request
 * 
 */
public class ServiceStarter extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
    	Logger.init(context);
		Thread.setDefaultUncaughtExceptionHandler(new ExceptionReporter(
				Logger.getTracker(context), Thread.getDefaultUncaughtExceptionHandler(),
				context));
		SharedPreferences preferences = AppPreferences.getPreferences(context.getApplicationContext());
		Intent newIntent = intent;
		
		if (intent.hasExtra("service")) {
			newIntent = intent.getParcelableExtra("service");
		} else {
			// Only the autostart path checks the running flag; a forwarded intent is always
			// started.
			if (MonitorService.running) {
				Logger.logDebug(getClass().getName(), "(autostart) service already running!");
				return;
			}
			
			newIntent = new Intent(context, MonitorService.class);
			List<String> services = new ArrayList<String>(); 
			List<Integer> states = new ArrayList<Integer>();
			try {
				// The stored value is a JSON array of service ids. An empty or invalid string
				// throws JSONException, and the loop stops with whatever ids were collected so
				// far.
				JSONArray uuids = new JSONArray(preferences.getString(
								context.getString(R.string.pref_services), ""));
				Logger.sendEvent(context, "onBootReceived", String.valueOf(uuids.length()));
				for (int i = 0; i < uuids.length(); i++) {
					String uuid = uuids.getString(i);
					if (preferences.getBoolean(uuid
							+ "."
							+ context
									.getString(R.string.p_service_autostart),
							false)) {
						services.add(uuid);
						states.add(2);
					}
				}
			} catch (JSONException e) {
			}
			// Only ids with the autostart flag are passed, and no state array is attached, so
			// MonitorService assigns state 2 to each. An empty array makes MonitorService clear
			// its map and stop itself.
			newIntent.putExtra("servicesKey", services.toArray(new String[services.size()]));
		}
		Logger.logDebug(getClass().getName(), "(autostart) starting");
		context.startService(newIntent);
		Logger.logDebug(getClass().getName(), "(autostart) started!");
	}
}

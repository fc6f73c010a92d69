/*
 * Service that decides when the next queued upload may start and then launches the upload service
 * class stored for that account. Start intents can cancel the pending timer, hand a file to the
 * GeotagWorker, or trigger scheduleUpload. scheduleUpload checks the database queue, network,
 * battery and optional Wi-Fi restrictions, registering a receiver to retry when a check fails.
 * When all checks pass, it stores the upload intent and schedules run on a single-thread executor,
 * which starts that intent after the computed delay. The service binds to MonitorService to
 * refresh its notification and to disable or report failing accounts through MonitorBinder.
 */
package com.elnolia.uploader.service;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.db.AppPreferences;
import com.elnolia.uploader.db.GeotagDatabase;
import com.elnolia.uploader.util.Logger;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class UploaderService extends Service implements ServiceConnection,
		Runnable {
	/** TAG for debugging */
	static final String TAG = UploaderService.class.getName();
	/**Binder for this service */
	private final IBinder binder = new UploaderBinder(this);
	/** Worker that geotags the files handed in before they are uploaded */
	private GeotagWorker geotagWorker;
	/** Binder of the monitor service */
	MonitorBinder serviceBinder;
	/** Intent to send to the started service */
	Intent uploadIntent;
	/** Receiver to wait for wifi */
	private final WifiReceiver networkWaiter = new WifiReceiver(this);
	/** Receiver to check battery level */
	private final BatteryReceiver batteryMonitor = new BatteryReceiver(this);
	/** Receiver to check data connections */
	private final DataConnectionReceiver networkMonitor = new DataConnectionReceiver(this);
	/** Thread handler */
	private ScheduledThreadPoolExecutor scheduler;
	/** Scheduled task */
	private ScheduledFuture scheduledTask;

	/**
	 * Handle the intent to send to service
	 * 
	 * @param intent
	 *            extra info for service
	 */
	private void handleIntent(Intent intent) {
		if (intent == null) {
			Logger.logInfo(TAG, "Intent null!");
		}
		// Cancelling clears uploadIntent, so the next scheduleUpload is not blocked by the
		// running-upload check. It also broadcasts the cancel action to any listeners.
		if (intent != null && intent.hasExtra("CANCEL_TIMER")) {
			Logger.logDebug(TAG, "canceling timer");
			if (scheduledTask != null) {
				scheduledTask.cancel(true);
			}
			uploadIntent = null;
			
			Intent intentSend = new Intent();
			intentSend.setAction("com.elnolia.uploader.UPLOAD_CANCEL");
			getApplicationContext().sendBroadcast(intentSend);
		}
		// A cancel intent without a file still falls through to scheduleUpload.
		if (intent != null && intent.hasExtra("file")) {
			geotagWorker.addFile(intent.getStringExtra("file"), 
					intent.getStringExtra("service"));
		} else {
			// check if there is files in the DB to upload
			scheduleUpload();
		}
	}

	/** Check if there is any pending and start the thread */
	final synchronized void scheduleUpload() {
		if (serviceBinder != null && serviceBinder.isBinderAlive()) {
			serviceBinder.updateNotification();
		}
        networkMonitor.unregister();
		networkWaiter.unregister();
		batteryMonitor.unregister();
		GeotagDatabase database = GeotagDatabase.getInstance(getApplicationContext());
		List<String> uuids = database.getUploadUuids();
		// Stops only when nothing is queued at all. If uuids is empty but countPending is
		// non-zero, the service stays idle.
		if (uuids == null || uuids.isEmpty()) {
			if (database.countPending() == 0) {
				stopSelf();
			}
			return;
		}
		SharedPreferences prefs = AppPreferences.getPreferences(getApplicationContext());
		// The delay preference is in seconds and defaults to 10.
		int delay = prefs.getInt(getString(R.string.pref_upload_delay), 10);
        if (!isNetworkAvailable()) {
            // If the connectivity receiver cannot be registered, the first queued account moves to
            // state 3, which restarts MonitorService watching. An error is then recorded and the
            // messenger is notified.
            if (!networkMonitor.register()) {
            	Logger.logDebug(TAG, "try to disable the service");
            	// remove the service!
        		if (serviceBinder != null && serviceBinder.isBinderAlive()) {
	        		serviceBinder.setServiceState(uuids.get(0), 3);
	        		database.setErrorMessage(uuids.get(0), "Service disabled due to network problem");
	        		serviceBinder.sendMessage(2, 
						uuids.get(0));
					Logger.logDebug(TAG, "service disabled");
        		}
        		// keep the messages!
            }

            return;
        }
        Intent batteryStatus = registerReceiver(null, 
        		new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		// A plugged value of 0 means running on battery. Then either the battery-only preference
		// or a level below the limit cancels the upload; for example, level 15 against the default
		// limit of 20 cancels, and a missing level reads as -1.
		if (batteryStatus.getIntExtra("plugged", 0) == 0) {
        	boolean canceled = false;
			if (prefs.getBoolean(getResources().getString(R.string.pref_battery), false)) {
				Logger.logInfo(TAG, "Battery not charging. Canceling upload.");
				canceled = true;
			} else {
				// check limits
				int level = batteryStatus.getIntExtra("level", -1);
				if (level < prefs.getInt(getResources().getString(R.string.pref_battery_level), 20)) {
					Logger.logInfo(TAG, "Battery bellow limit. Canceling upload.");
					canceled = true;
				}
			}
			if (canceled) {
				batteryMonitor.register();
				return;
			}
        }
        boolean wifiAvaliable = true;
				
		if (prefs.getBoolean(getResources().getString(R.string.pref_network_wifi), false)) {
			ConnectivityManager connManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
		    NetworkInfo mWifi = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
	        wifiAvaliable = (mWifi.getState() == NetworkInfo.State.CONNECTED);
	        // With a Wi-Fi list saved, the current network id must appear in the pipe-separated
	        // list. For example, "3|7" accepts network id 7 and rejects 5.
	        if (wifiAvaliable && prefs.contains(getString(R.string.pref_network_selected_wifi_list))) {
	        	String wifiStr = prefs.getString(getString(R.string.pref_network_selected_wifi_list),"");
	        	if (wifiStr != null && !wifiStr.isEmpty()) {
					WifiManager wifiMgr = 
							(WifiManager) getSystemService(WIFI_SERVICE);
			        String currentWifi = 
			        		String.valueOf(wifiMgr.getConnectionInfo().getNetworkId());
			        wifiAvaliable = false;
			        for (String wifi : wifiStr.split("\\|")) {
			        	Logger.logVerbose(TAG, "Wifi="+wifi+", looking="+currentWifi);
			        	if (wifi.equals(currentWifi)) {
			        		wifiAvaliable = true;
			        	}
			        }
				}
	        }
		}
        if (wifiAvaliable) {
    		// check if there is a service running
        	if (uploadIntent != null) {
        		// The null check is repeated inside the lock on the intent itself. A non-null
        		// uploadIntent makes this call return without scheduling anything.
        		synchronized(uploadIntent) {
	        		if (uploadIntent != null) {
	                    Logger.logInfo(TAG, "There is an upload service running...wait to finish");
	        			return;
	        		}
        		}
        	}
        	try {
    			long nextRun = database.getNextRunTime(uuids.get(0));
				long wait;
				// A next-run time of 0 means the configured delay is used; otherwise the wait runs
				// until that time, clamped at 0. Example: a next run 5000 ms ahead gives a wait of
				// 5000, and a past time gives 0.
				if (nextRun == 0) {
					wait = delay * 1000;
				 } else {
					 wait = nextRun - System.currentTimeMillis();
				 }
				 if (wait < 0) {
					 wait = 0;
				 }
				
	        	if (Logger.isLoggable(Log.VERBOSE)) {
					Logger.logVerbose(TAG, DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(database.getNextRunTime(uuids.get(0))))+", "+
								delay+", "+DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(System.currentTimeMillis())));
					
				}
				String clazz = prefs.getString(uuids.get(0)
						+ ".class", null);
				if (Logger.isLoggable(Log.DEBUG)) {
					Logger.logDebug(
							TAG, 
							"calling service \""
									+ clazz + "\" with delay=" + (wait / 1000)
									+ "s");
				}
				// A missing class moves the account to state 1, which removes it from the map in
				// MonitorBinder. The code then records an error and notifies the messenger, and
				// nothing is scheduled.
				if (clazz == null) {
            		if (serviceBinder != null &&
            				 serviceBinder.isBinderAlive()) {
		        		// remove the service!
		        		serviceBinder.setServiceState(uuids.get(0), 1);
            		}
            		database.setErrorMessage(uuids.get(0), "The service could not be found. Was deleted?");
            		if (serviceBinder != null &&
		       				 serviceBinder.isBinderAlive()) {
			        	serviceBinder.sendMessage(2, 
								uuids.get(0));
            		}
					Logger.logDebug(TAG, "Clazz was null and the service was disabled");
				} else {
					// Only the first account returned by getUploadUuids is scheduled on each call.
					uploadIntent = new Intent(this, Class.forName(clazz));
					uploadIntent.putExtra("uuid", 
							uuids.get(0));
					scheduledTask = scheduler.schedule(this, wait,
							TimeUnit.MILLISECONDS);
				}
        	} catch (ClassNotFoundException e) {
				Logger.logError(TAG,
						e.getMessage(), e);
				database.setErrorMessage(uuids.get(0), "The service could not be found. Was deleted?");
			}
        } else {
            Logger.logInfo(TAG, "There is no wifi available. Waiting.");
            networkWaiter.register();
        }
	}

	final boolean isAirplaneModeOn() {
		return Settings.System.getInt(getContentResolver(), 
				Settings.System.AIRPLANE_MODE_ON, 0) != 0;			
	}

	private boolean isNetworkAvailable() {

        // Airplane mode counts as no network, even if a connection is reported.
        if (! isAirplaneModeOn()) {
            ConnectivityManager cm = (ConnectivityManager)
                    getSystemService(CONNECTIVITY_SERVICE);
            if (cm != null && cm.getActiveNetworkInfo() != null) {
                NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
                return activeNetwork.isAvailable() && activeNetwork.isConnected();
            }
        }
        return false;
    }

	@Override
	public IBinder onBind(Intent arg0) {
		return binder;
	}

	/** Bind to the monitor service and create the worker and the scheduler */
	@Override
	public void onCreate() {
		Logger.logDebug(TAG, "onCreate");
		super.onCreate();
		// serviceBinder stays null until onServiceConnected runs, so every use checks it first.
		bindService(new Intent(this, MonitorService.class), this,
				BIND_NOT_FOREGROUND);
		geotagWorker = new GeotagWorker(this);
		// A single worker thread, so scheduled launches run one at a time.
		scheduler = new ScheduledThreadPoolExecutor(1);
	}

	@Override
	public void onDestroy() {
		Logger.logDebug(TAG, "onDestroy");
		super.onDestroy();
		// shutdownNow drops any pending scheduled launch before the service unbinds.
		scheduler.shutdownNow();
		unbindService(this);
		networkWaiter.unregister();
		batteryMonitor.unregister();
		networkMonitor.unregister();
	}

	@Override
	public void onLowMemory() {
		Logger.logWarning(TAG, "onLowMemory received! Stopping service!");
		GeotagDatabase.getInstance(getApplicationContext())
				.setErrorMessage("0", getString(R.string.upload_error_memory_close));
		
		super.onLowMemory();
		// Low memory always stops this service after recording the error message.
		stopSelf();
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		Logger.logVerbose(TAG, "Service connected!");
		// The cast relies on MonitorService returning its MonitorBinder object directly within the
		// same process.
		serviceBinder = (MonitorBinder) service;
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		Logger.logVerbose(TAG, "Service disconnected!");
		serviceBinder = null;

	}

	@Override
	public void onStart(Intent intent, int startId) {
		// Both start entry points route through handleIntent.
		handleIntent(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		handleIntent(intent);
		return START_STICKY;
	}

	@Override
	/**
	 * Start the Upload of one file
	 */
	public void run() {
		// Runs on the scheduler thread after the delay and starts whatever intent uploadIntent
		// holds at that moment.
		startService(uploadIntent);
	}
}

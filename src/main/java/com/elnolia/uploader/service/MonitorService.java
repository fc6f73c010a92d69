/*
 * Long-running service that keeps one FolderWatcher per watched folder path, built from a map of
 * enabled upload service ids to integer states, and an ongoing status notification with id 2 that
 * summarises them. Start intents fill the map, and startWatching rebuilds every watcher from
 * shared preferences; when it refuses to run, the service stops itself. On success the service may
 * go foreground and asks UploaderService to check for pending uploads. MonitorBinder works on the
 * same fields, and the binder object itself travels to UploaderService as an intent extra.
 * onCreate must run before any watching, since it creates the observer map, the status text buffer
 * and the notification.
 */
package com.elnolia.uploader.service;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.FileObserver;
import android.os.IBinder;
import android.os.Messenger;
import android.support.v4.app.NotificationCompat;
import android.widget.RemoteViews;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.db.AppPreferences;
import com.elnolia.uploader.db.GeotagDatabase;
import com.elnolia.uploader.services.IUploadService;
import com.elnolia.uploader.util.Logger;

import java.io.File;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

/**
 * Monitor service that observes folders for new files. 
 */
public class MonitorService extends Service {
    /**
     * Static flag set in onCreate and cleared in onDestroy. ServiceStarter reads it to skip
     * autostart while an instance exists.
     */
    public static boolean running = false;
	/** TAG for debugging */
	static final String TAG = MonitorService.class.getName();
	/** Map with a FolderWatcher for each folder monitored */
	Map<String, FolderWatcher> folderObservers;
	
	/** Services that are enabled, with their state */
	Map<String, Integer> services = new HashMap<String, Integer>();
	
	/**Binder for this service */
	private final IBinder binder = new MonitorBinder(this);
	
	/** Screen receiver; progress is only shown while the screen is on */
	final ScreenReceiver screenReceiver = new ScreenReceiver(this);
	
	/** The uploader message handler */
	Messenger messenger;
	
	/** The notification manager */
	NotificationManager notificationManager;

    /** Notification to display status of this service */
    Notification notification;
    
    /** Builder of the status notification */
    NotificationCompat.Builder notificationBuilder;
    
    /** The remote Views used before API 14 */
    RemoteViews remoteViews;
    
	/**
	 * Comma-separated summary of watched services, rebuilt by each startWatching call.
	 * buildNotification trims its trailing two-character separator.
	 */
	private StringBuffer statusText;

    
    
    @SuppressLint("InlinedApi")
	void setNotificationCategory(Notification notification, boolean flag){
	    try {
	        // The category field is looked up by reflection, so platforms without it hit
	        // NoSuchFieldException and the notification stays unchanged. A true flag selects the
	        // progress category and false the service category.
	        Field categoryField = android.app.Notification.class.getField("category");
	        categoryField.set(notification, flag?Notification.CATEGORY_PROGRESS:Notification.CATEGORY_SERVICE);
	    } catch (NoSuchFieldException e) {
	    } catch (Exception e) {
	    	Logger.logError(TAG, "Error setting notification category", e);
        }
    }
    
    /**
	 * Handle a intent with how to start service
	 * 
	 * @param intent
	 *            extra intent with information
	 */
    private void handleStartIntent(Intent intent) {
    	// Only an intent carrying servicesKey replaces the map. A null intent keeps the current
    	// states and just rebuilds the watchers.
    	if (intent != null && intent.hasExtra("servicesKey")) {
    		services.clear();
    		String[] servicesList = intent.getStringArrayExtra("servicesKey");
    		int[] servicesState = new int[0];
    		if (intent.hasExtra("servicesState")) {
    			servicesState = intent.getIntArrayExtra("servicesState");
    		}
    		for (int i = 0; i < servicesList.length; i++) {
				// Without a state array each id gets state 2. With one, states are matched by
				// index, so the array must be at least as long as the id list.
				if (servicesState.length == 0) {
					services.put(servicesList[i], 2);
				} else {
					services.put(servicesList[i], servicesState[i]);
				}    			
			}
    	}
    	if (!startWatching()) {
    		stopSelf();
    	} else {
			SharedPreferences preferences = AppPreferences.getPreferences(getApplicationContext());
			// The notification preference defaults to true, so the service goes foreground unless
			// the user turned it off.
			boolean foregroundFlag = preferences.getBoolean(getString(R.string.pref_notification_service), true);
			Logger.logInfo(TAG, "Starting service in foreground: "+foregroundFlag);
	        if (foregroundFlag) {
	        	startForeground(2, notification);
	        }
	        // check if any pending upload
	        callUploaderService(null, null, false);
    	}
    }
	/**
	 * Watch that path. That function is called several times, once with the
	 * main folders, then for each service
	 * 
	 * @param service
	 *            the service uuid
	 * @param pathsWithSpace
	 *            a String with several path concatenate with File.pathSeparator
	 *            (usually ':')
	 */
	private void watchPaths(String service, String pathsWithSpace) {
		// For example "/a:/b", with ':' as separator, yields two paths. Empty segments, as in
		// "/a::", are skipped.
		String[] paths = pathsWithSpace.split(File.pathSeparator);
		for (String path : paths) {
			if (path.length() > 0) {
				// A folder shared by several services gets one observer with extra targets rather
				// than a second FileObserver.
				if (folderObservers.containsKey(path)) {
					folderObservers.get(path)
							.addTarget(service);
				} else {
					FolderWatcher observer = new FolderWatcher(this, path,
							service);
					folderObservers.put(path, observer);
					observer.startWatching();
				}
			}
		}
	}


	/**
	 * Call upload service to start upload a file
	 * @param file file to upload
	 * @param service the service
	 * @param cancel cancel the timer
	 */
	final void callUploaderService(String file, String service, boolean cancel) {
		Intent serviceUpload = new Intent(this, UploaderService.class);
		// The binder is passed as a Serializable extra, which is why MonitorBinder implements
		// Serializable.
		serviceUpload.putExtra("bind", (Serializable) binder);
		if (cancel) {
			serviceUpload.putExtra("CANCEL_TIMER", cancel);
		}
		if (file != null) {
			Logger.logDebug(TAG, "calling service for \"" + file
					+ "\" in service=" + service);
			serviceUpload.putExtra("file", file);
			serviceUpload.putExtra("service", service);
		} else {
			Logger.logDebug(TAG, "calling service");
		}
		startService(serviceUpload);
	}
	
	/**
	 * Start watching the configured folders
	 * @return true if the service started correctly
	 */
	final boolean startWatching() {
		Logger.logDebug(TAG, "startService");
		if (services.isEmpty()) {
			Logger.logWarning(TAG, "No accounts enabled! Service start canceled");
			return false;
		}
		SharedPreferences preferences = AppPreferences.getPreferences(getApplicationContext());
		// More than one enabled service requires the license preference. Without it startWatching
		// fails and the callers stop the service.
		if (services.size() > 1) {
			boolean isPremium = preferences.getBoolean(getString(R.string.pref_license), false);
			if (!isPremium) {
				return false;
			}
		} 
		
		// The status text and all watchers are cleared before the rebuild, so repeated calls never
		// accumulate duplicate entries or observers.
		statusText.setLength(0);
		if (!folderObservers.isEmpty()) {
			for (FileObserver folderWatcher : folderObservers
					.values()) {
				folderWatcher.stopWatching();
			}
		}
		folderObservers.clear();
		// monitor "general" folders
		String generalFolders = preferences.getString(getString(R.string.pref_service_folders), "");
		GeotagDatabase database = GeotagDatabase.getInstance(getApplicationContext());
		boolean checkUpload = false;
		for (String service : services.keySet()) {
			// For services in state 2, failures are reset and then read back. A non-zero count
			// after the reset sets checkUpload, so pending uploads are restarted at the end.
			if (services.get(service) == 2) {
				database.resetFailures(service);
				if (!checkUpload) {
					checkUpload = database.getFailures(service) != 0;
				}
			}
			String clazz = preferences.getString(service + ".class", null);
			// A service with no stored class gets no status entry and no watchers at all.
			if (clazz == null) {
				Logger.logWarning(TAG, "Clazz is null");
				continue;
			} else {
				try {
					Class<IUploadService> clazzName = (Class<IUploadService>) Class.forName(clazz);
					statusText.append(clazzName.newInstance().getServiceName()).append(
							" (").append(preferences.getString(service + "." + getString(R.string.name), "unnamed")).append("), ");					
				} catch (Exception e) {
					Logger.logError(TAG, "Error getting service name", e);
				}
			}
			String folders = preferences.getString(service + "."
					+ getString(R.string.pref_service_folders), "");
			Logger.logDebug(TAG, "creating watching for uuid=" + service + ", class=\""
					+ clazz + "\"");

			// Every service watches the general folders plus its own. A general path therefore
			// ends up with one watcher that lists every such service as a target.
			watchPaths(service, generalFolders);
			watchPaths(service, folders);
		}
		
		// Fails only when no watcher exists and no general folder string is set. A general string
		// made only of separators still passes the check.
		if ((folderObservers.isEmpty()) && (generalFolders.isEmpty())) {
        	Logger.logWarning(TAG, "No folder was defined.");
    		database.setErrorMessage("0", "You must define a folder to monitor in settings.");
        	return false;
		}
		updateNotification();
		
		// start the pending uploads
		if (checkUpload) {
			callUploaderService(null, null, false);
		}
		
		return true;
	}

	/**
	 * Stop any watching in progress
	 */
	final void stopWatching() {
		Logger.logDebug(TAG, "Stopping service");

		for (FileObserver folderWatcher : folderObservers
				.values()) {
			folderWatcher.stopWatching();
		}
		folderObservers.clear();
	}

	/**
	 * Check if the service was started and if need to show an notification
	 */
	final void updateNotification() {
		// The notification is cancelled when no service is enabled or the user disabled it in
		// preferences.
		if (services.isEmpty()
				|| !AppPreferences.getPreferences(getApplicationContext()).getBoolean(
						getString(R.string.pref_notification_service), true)) {
			Logger.logDebug(TAG, "checkServiceIcon: cancel");
			notificationManager.cancel(2);
		} else {
			Logger.logDebug(TAG, "checkServiceIcon: show");
			notificationManager.notify(2, buildNotification());
		}
	}
	
    /**
     * Create or obtain a notification to show in the task bar to monitor this service
     */
	@SuppressLint("InlinedApi")
	private Notification buildNotification() {
        Logger.logDebug(TAG, "creating notification");

        Intent intentTappedNotification = new Intent();
        intentTappedNotification.setClassName(this, "com.elnolia.uploader.layout.Main");

        GeotagDatabase database = GeotagDatabase.getInstance(getApplicationContext());
        boolean uploadFailed = database.hasErrors();
        
		// Example: the status "Svc (home), " is shown as "Svc (home)" after its last two
		// characters are removed.
		notificationBuilder = new NotificationCompat.Builder(getApplicationContext())
		.setContentTitle(getString(R.string.app_name))
				.setContentIntent(PendingIntent.getActivity(this, 0, intentTappedNotification, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE))
				.setContentText(statusText.length() > 2 ? statusText.substring(0, statusText.length()-2) : statusText)
				.setSmallIcon(uploadFailed ? R.drawable.ic_notification_error : R.drawable.ic_notification)
				.setOngoing(true)
				.setPriority(uploadFailed? 0 : Notification.PRIORITY_MIN)
				.setLocalOnly(true)
				// Cancel asks the scheduler to cancel, as the binder's cancelUploads does.
				.addAction(android.R.drawable.ic_menu_close_clear_cancel, getString(android.R.string.cancel),
						PendingIntent.getService(this, 0, new Intent(this, UploaderService.class).putExtra("CANCEL_TIMER", true),
								PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
				.setAutoCancel(false);
        notification = notificationBuilder.build();
        setNotificationCategory(notification, false);
        // The RemoteViews that MonitorBinder uses below API 14 is created once and reused across
        // rebuilds.
        if (remoteViews == null) {
        	remoteViews = new RemoteViews(getPackageName(), R.layout.upload_progressbar);
        }
        return notification;    
    }
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onCreate() {
		Logger.logDebug(TAG, "onCreate");
		super.onCreate();
		IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
		filter.addAction(Intent.ACTION_SCREEN_OFF);
		// The receiver is registered on the application context, so onDestroy unregisters it on
		// the same context.
		getApplicationContext().registerReceiver(screenReceiver, filter);

		// get the notification and other components
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		folderObservers = new HashMap<String, FolderWatcher>();
		statusText = new StringBuffer();
		// Builds the notification early so that startForeground in handleStartIntent receives a
		// non-null notification.
		buildNotification();
		running = true;
	}

	@Override
	public void onDestroy() {
		Logger.logDebug(TAG, "onDestroy");
		super.onDestroy();
		running = false;
		getApplicationContext().unregisterReceiver(screenReceiver);
        stopWatching();

		services.clear();

        stopForeground(true);
        notificationManager.cancel(2);
    }

	@Override
	public void onLowMemory() {
		Logger.logWarning(TAG, "onLowMemory received! Stopping service!");
		SharedPreferences prefs = AppPreferences.getPreferences(getApplicationContext());
		// Stopping depends only on pref_lowmemory. The alert preference controls whether an error
		// message is recorded, and in the alert-only case the notification is refreshed to show
		// it.
		boolean stopService = prefs.getBoolean(
				getString(R.string.pref_lowmemory), false);
		if (prefs.getBoolean(getString(R.string.pref_lowmemory_alert), false)) {
			if (!stopService) {
				GeotagDatabase.getInstance(getApplicationContext())
						.setErrorMessage("0", getString(R.string.main_error_memory_alert));
				updateNotification();
			} else {
				GeotagDatabase.getInstance(getApplicationContext())
						.setErrorMessage("0", getString(R.string.main_error_memory_close));
			}
		}
		super.onLowMemory();
		// Stopping happens after the superclass call, whatever the alert setting.
		if (stopService) {
			stopSelf();
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Logger.logDebug(TAG, "onStartCommand");
		super.onStartCommand(intent, flags, startId);
    	handleStartIntent(intent);
		// START_STICKY lets the system recreate the service with a null intent. A fresh instance
		// then has an empty map, so handleStartIntent stops it again.
		return START_STICKY;
	}
}

/*
 * In-process binder through which clients of MonitorService read and change its map of service
 * states, restart folder watching, drive the status notification and send messages to a registered
 * Messenger. Every method reads or writes fields of the owning MonitorService directly. State
 * changes go through restartServices, which stops all watchers, rebuilds them from the current map
 * and then sends a type-2 message naming the affected services. If the rebuild fails, the service
 * stops itself. Notification updates use id 2, the same id the service uses.
 */
package com.elnolia.uploader.service;

import android.os.Binder;
import android.os.Build;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.elnolia.freeuploader.R;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class MonitorBinder extends Binder implements Serializable {
	final MonitorService service;

	public MonitorBinder(MonitorService service) {
		this.service = service;
	}

	private void restartServices(String... services) {
		service.stopWatching();
		if (!service.startWatching()) {
			service.stopSelf();
		}
		sendMessage(2, services);
	}

	/**
	 * Absent ids report 1, which matches setServiceState: storing state 1 removes the entry
	 * instead of keeping it.
	 */
	public int getServiceState(String service) {
		if (this.service.services.containsKey(service))
			return this.service.services.get(service);
		else
			return 1;
	}

	public void refreshServices() {
		if (!service.folderObservers.isEmpty()) {
			restartServices(service.folderObservers.keySet().toArray(
					new String[service.folderObservers.size()]));
		}
	}

	public void setProgress(int progress) {
		// Progress is pushed only while the screen receiver reports the screen on. Below API 14
		// the bar is drawn into the shared RemoteViews; otherwise the builder is rebuilt with the
		// new value and the category is re-applied.
		if (service.screenReceiver.screenOn) {
			if (Build.VERSION.SDK_INT < 14) {
				service.notification.contentView = service.remoteViews;
				service.notification.contentView.setProgressBar(R.id.status_progress, 100,
						progress, false);
			} else {
				service.notification = service.notificationBuilder.setProgress(100, 
						progress, false).build();
				service.setNotificationCategory(service.notification, true);
			}
			service.notificationManager.notify(2, service.notification);
		}
	}

	public void showStatus(int icon, String text) {
		service.notification = service.notificationBuilder
				.setPriority(0).setContentText(text).setSmallIcon(icon)
				.setProgress(100, 0, false).build();
		service.setNotificationCategory(service.notification, true);
		
		if (Build.VERSION.SDK_INT < 14) {
			service.remoteViews.setImageViewResource(R.id.status_icon, icon);
			service.remoteViews.setTextViewText(R.id.status_text, text);
			service.remoteViews.setProgressBar(R.id.status_progress, 100, 0, false);
		}
		service.notificationManager.notify(2, service.notification);
	}

	public void sendMessage(int type, String... services) {
		if (service.messenger != null) {
			Message msg = Message.obtain();
			msg.what = type;
			if (services != null && services.length > 0) {
				Bundle bundle = new Bundle();
				// The array is stored under a null key, so the receiving handler must read it back
				// with the same null key.
				bundle.putStringArray(null, services);
				msg.setData(bundle);
			}
			try {
				service.messenger.send(msg);
			} catch (RemoteException e) {
			}
		}
	}

	public void setMessenger(Messenger messenger) {
		this.service.messenger = messenger;
	}

	public void setServiceState(String serviceId, int state) {
		// State 1 removes the id, so getServiceIds no longer lists it. The restart then rebuilds
		// watchers without that service.
		if (state == 1) {
			service.services.remove(serviceId);
		} else {
			service.services.put(serviceId, state);
		}
		restartServices(serviceId);
	}

	public void updateNotification() {
		service.updateNotification();
	}

	public void setIcon(int icon) {
		service.notification.icon = icon;
		service.notificationManager.notify(2, service.notification);
	}

	public List<String> getServiceIds() {
		return new ArrayList<String>(service.services.keySet());
	}

	public void cancelUploads() {
		// A null file and service with cancel set sends UploaderService only the CANCEL_TIMER
		// extra.
		service.callUploaderService(null, null, true);
	}

	public void rescanFolders() {
		for (FolderWatcher watcher : service.folderObservers.values()) {
			watcher.uploadExisting();
		}
	}
}

/*
 * Shared base for the license and purchase checkers. Each subclass reports its outcome through
 * saveResult, which writes the unlock flag and any extra values into the preferences. It then
 * shows a toast on the main thread when there is a code or message, and releases the service
 * binding. Extending Handler lets a subclass receive Messenger replies, and implementing
 * ServiceConnection lets an instance be bound directly.
 */
package com.elnolia.uploader.util.iap;

import android.content.Context;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.layout.Main;
import com.elnolia.uploader.util.Logger;

public abstract class BillingHandler extends Handler implements
		ServiceConnection {
	

	protected final String logTag = getClass().getName();

	protected Context context;

	protected SharedPreferences preferences;

	/**
	 * The implicit Handler constructor attaches to the creating thread's looper, so instances need
	 * a thread that has one, such as the main thread.
	 */
	public BillingHandler(Context context, SharedPreferences preferences) {
		this.context = context;
		this.preferences = preferences;
	}

	protected void saveResult(boolean success, int responseCode, boolean iap,
			Bundle bundle, String message) {

		SharedPreferences.Editor editor = preferences.edit();
		// Only String, Integer, Float, Boolean and Long values are copied; other types are
		// dropped. Afterwards Logger is reinitialised and Main's fragments are refreshed, so the
		// new values take effect.
		if (bundle != null && !bundle.isEmpty()) {
			for (String key : bundle.keySet()) {
				Object value = bundle.get(key);
				if (value instanceof String) {
					editor.putString(key, (String) value);
				} else if (value instanceof Integer) {
					editor.putInt(key, (Integer) value);
				} else if (value instanceof Float) {
					editor.putFloat(key, (Float) value);
				} else if (value instanceof Boolean) {
					editor.putBoolean(key, (Boolean) value);
				} else if (value instanceof Long) {
					editor.putLong(key, (Long) value);
				}
			}
			Logger.init(context.getApplicationContext());
			if (context instanceof Main) {
				((Main)context).updateFragments(false);
			}
		}
		// The license flag is written on every call, replacing any earlier value.
		editor.putBoolean(context.getString(R.string.pref_license), success);
		// commit writes synchronously, so the flag is stored before the toast and the unbind.
		editor.commit();
		// A toast needs a code or message and the main looper. For example, code 0 with a null
		// message shows nothing, and calls from worker threads never toast.
		if ((responseCode != 0 || message != null) && 
				Looper.myLooper() == Looper.getMainLooper()) {
			if (message == null) {
				message = context.getString(iap ? R.string.main_error_inapp
						: R.string.main_error_license, responseCode);
			}
			Toast toast = Toast.makeText(context.getApplicationContext(),
					message, Toast.LENGTH_LONG);
			toast.show();
		}
		unbind();
	}
	
	public void unbind() {
		try {
			// Exceptions are swallowed because the handler may never have been bound.
			context.unbindService(this);
		} catch (Exception ex) {}
	}

}

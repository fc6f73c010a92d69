/*
 * Asks a separate key app, found by its service action, whether the user holds a license, and
 * talks to it through Messengers. The constructor first stores a locked result. Then, only if
 * exactly one service answers the action, it starts and binds that service explicitly. On connect,
 * it sends a request whose replyTo points back at this Handler. The reply arrives in
 * handleMessage, which stores the license flag, the code and any extra preferences bundle through
 * saveResult.
 */
package com.elnolia.uploader.util.iap;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.elnolia.uploader.util.Logger;

import java.util.List;

public class LicenseChecker extends BillingHandler {
	
	private Messenger serviceMessenger;
	
	/**
	 * Wraps this handler, so replies are handled on its looper thread.
	 */
	private Messenger replyMessenger;

	public LicenseChecker(Context context, SharedPreferences preferences) {
		super(context, preferences);
		Logger.logVerbose(logTag, "Starting check key");
        replyMessenger = new Messenger(this);
        // Resets to locked before asking, so the flag stays false when no key app exists or it
        // never replies.
        saveResult(false, 0, false, null, null);
		Intent intent = new Intent("com.example.uploader.AutoUploaderKey.CHECK");
		PackageManager packageManager = context.getPackageManager();
		List<ResolveInfo> resolveInfo = packageManager.queryIntentServices(intent, 0);
		// Zero or several matching services leave nothing bound.
		if (resolveInfo != null && resolveInfo.size() == 1) {
			String packageName = resolveInfo.get(0).serviceInfo.packageName;
			String className = resolveInfo.get(0).serviceInfo.name;
			ComponentName componentName = new ComponentName(packageName, className);
			// An explicit intent is built from the match because newer Android versions reject
			// implicit service intents.
			Intent explicitIntent = new Intent(intent);
			explicitIntent.setComponent(componentName);
			context.startService(explicitIntent);
			context.bindService(explicitIntent, this, Context.BIND_AUTO_CREATE);
			
		}
	}
	
    @Override
    public void handleMessage(Message msg) {  	
    	if (msg.what == 3) {   		
    		// Reply keys are used as they stand: "a" holds the flag and "c" the code, and "r" is
    		// only logged.
    		Boolean license = msg.getData().getBoolean("a"); 
    		int responseCode = msg.getData().getInt("c");
    		if (Logger.isLoggable(2)) {
    			String data = msg.getData().getInt("r") + " ";
    			Logger.logVerbose(logTag, "license response: " + license + " " + data + responseCode);
    		}
    		Bundle bundle = null;
    		// The extra bundle under "p" is copied into preferences only when present.
    		if (msg.getData().containsKey("p")) {
    			bundle = msg.getData().getBundle("p");
    		}
    		// Passing iap false makes a nonzero code show the license error string.
    		saveResult(license, responseCode, false, bundle, null);
    	} else {
        	// Messages with any other code get the default Handler treatment.
        	super.handleMessage(msg);
    	}
    }

	@Override
	public void onServiceConnected(ComponentName name, IBinder service) {
		serviceMessenger = new Messenger(service);
		// Send Message to Service
        Message msg = Message.obtain(null, 4);
        msg.replyTo = replyMessenger;
        try {
			serviceMessenger.send(msg);
		} catch (RemoteException e) {
			Logger.logError(logTag, "Error sending message", e);
		}
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		// On disconnect, the binding is released and the stale messenger dropped.
		unbind();
		serviceMessenger = null;
	}
	
}

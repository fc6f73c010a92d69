/*
 * Handler that receives monitor messages and applies them to the main activity: what 1 reloads the
 * fragments, and what 2 refreshes the services whose ids come in the message data. The activity is
 * held weakly, so a queued message does not keep it alive.
 */
package com.elnolia.uploader.layout;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.elnolia.uploader.util.Logger;

import java.lang.ref.WeakReference;

public class MonitorHandler extends Handler {
    
    private final WeakReference<Main> activityRef;
    
    public MonitorHandler(Main activity) {
        super();
        activityRef = new WeakReference<Main>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
        // The activity may be gone by the time a queued message arrives.
        Main activity = activityRef.get();
        if (activity == null) {
            return;
        }
        Logger.logDebug(activity.logTag, "MonitorMessenger, what=" + msg.what);
        if (msg.what == 1) {
            activity.updateFragments(false);
        } else if (msg.what == 2) {
            // refresh the services whose ids the message carries
            Bundle b = msg.getData();
            // The ids are read from the bundle under the null key, so the sender has to store the
            // array under null.
            String[] uuid = b.getStringArray(null);
            activity.servicesFragment.refresh(uuid);
        } else {
            // Any other message code falls through to the default Handler handling.
            super.handleMessage(msg);
        }
    }

}

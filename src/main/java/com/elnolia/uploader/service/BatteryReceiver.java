/*
 * Asks the owning UploaderService to schedule an upload whenever external power is connected.
 * register and unregister change the system registration only when the flag says it is needed, so
 * repeated calls do nothing.
 */
package com.elnolia.uploader.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.elnolia.uploader.util.Logger;

class BatteryReceiver extends BroadcastReceiver {
    final UploaderService service;
    private boolean registered = false;

    BatteryReceiver(UploaderService service) {
        this.service = service;
    }

    public synchronized void register() {
        if (registered == false) {
            service.registerReceiver(
                this,
                new IntentFilter(Intent.ACTION_POWER_CONNECTED)
            );
            registered = true;
        }
    }

    public synchronized void unregister() {
        if (registered == true) {
            // The flag matters here, because Android throws IllegalArgumentException when a
            // receiver that is not registered is unregistered.
            service.unregisterReceiver(this);
            registered = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.logDebug(UploaderService.TAG, "BatteryListener: callUploader");
        service.scheduleUpload();
    }
}

/*
 * Forwards each progress broadcast's "percent" extra (default 0) to the monitor binder, but only
 * while that binder exists and is alive.
 */
package com.elnolia.uploader.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

class ProgressReceiver extends BroadcastReceiver {
    final BaseUploadService service;

    ProgressReceiver(BaseUploadService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (service.monitorBinder != null && service.monitorBinder.isBinderAlive()) {
            service.monitorBinder.setProgress(intent.getIntExtra("percent", 0));
        }
    }
}

package com.elnolia.uploader.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Tracks whether the screen is on; the monitor skips progress updates while it is off.
 */
class ScreenReceiver extends BroadcastReceiver {
    final MonitorService service;
    boolean screenOn = true;

    ScreenReceiver(MonitorService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
            screenOn = false;
        } else if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
            screenOn = true;
        }
    }
}

package com.elnolia.uploader.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elnolia.uploader.util.Logger;

/**
 * Sets the flag that onHandleIntent reads after upload returns, then forwards the cancel as a
 * CANCEL_STREAM broadcast.
 */
public class CancelReceiver extends BroadcastReceiver {
    final BaseUploadService service;

    public CancelReceiver(BaseUploadService service) {
        this.service = service;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Logger.logVerbose(service.logTag, ">>> Cancel upload <<<");
        // this flag is checked against upload result
        // after upload cancel, notify is not made
        service.cancelled = true;
        service.getApplicationContext().sendBroadcast(new Intent("com.elnolia.uploader.UPLOAD_CANCEL_STREAM"));
    }
}

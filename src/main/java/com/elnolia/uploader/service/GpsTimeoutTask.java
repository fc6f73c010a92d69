/*
 * Runs on the Timer thread and sends a finish message straight to the locator's callback handler.
 * That handler removes location updates and quits the GPS Looper so GpsLocator.run sends finished.
 */
package com.elnolia.uploader.service;

import android.os.Bundle;
import android.os.Message;

import com.elnolia.uploader.util.Logger;

import java.util.TimerTask;

class GpsTimeoutTask extends TimerTask {
    final GpsLocator owner;
    GpsTimeoutTask(GpsLocator locator) {
        this.owner = locator;
    }

    @Override
    public void run() {
            Logger.logWarning(UploaderService.TAG, "GPS timeout!");
            Message message = Message.obtain();
            Bundle bundle = new Bundle();
            bundle.putBoolean("finish", true);
            message.setData(bundle);
            owner.callbackHandler.dispatchMessage(message);
    }

}

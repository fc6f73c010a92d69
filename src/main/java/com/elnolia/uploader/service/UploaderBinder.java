/*
 * A Binder whose notifyUploadFinished clears UploaderService.uploadIntent when it is set, then
 * asks the service to schedule another upload.
 */
package com.elnolia.uploader.service;

import android.os.Binder;

import com.elnolia.uploader.util.Logger;

public class UploaderBinder extends Binder {
    final UploaderService service;
    public UploaderBinder(UploaderService service) {
        this.service = service;
    }

    public void notifyUploadFinished() {
        Logger.logDebug(UploaderService.TAG, "finishedUploadService");
        if (service.uploadIntent != null) {
            synchronized (service.uploadIntent) {
                service.uploadIntent = null;
            }
        }
        // Runs even when no intent was set.
        service.scheduleUpload();
    }


}

/*
 * Background task that asks the activity's monitor binder to rescan folders off the main thread,
 * returning no result.
 */
package com.elnolia.uploader.layout;

import android.os.AsyncTask;

class ReloadTask extends AsyncTask<Void, Void, Void> {
    
    final Main activity;
    
    ReloadTask(Main activity) {
        super();
        this.activity = activity;
    }

    @Override
    protected Void doInBackground(Void... params) {
        activity.monitorBinder.rescanFolders();
        return null;
    }

}

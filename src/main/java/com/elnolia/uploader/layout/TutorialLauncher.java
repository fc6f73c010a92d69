/*
 * Waits in the background until the first tab's custom view is attached and the add-service view
 * exists, checking every 500 ms, then starts the first-run tutorial for a result with request code
 * 6.
 */
package com.elnolia.uploader.layout;

import android.content.Intent;
import android.os.AsyncTask;

import com.elnolia.freeuploader.R;

class TutorialLauncher extends AsyncTask<Void, Void, Void> {
    
    final Main activity;
    
    TutorialLauncher(Main activity) {
        super();
        this.activity = activity;
    }

    @Override
    protected Void doInBackground(Void... params) {
        
        while (   (activity.getSupportActionBar().getTabAt(0).getCustomView().getParent() == null)
               || (activity.findViewById(R.id.MainAddService) == null)) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
    
    /**
     * Runs on the main thread once both views exist, which is where the activity can be started.
     */
    protected void onPostExecute(Void v) {
        Intent intent = TutorialActivity.createFirstRunIntent(activity);
        activity.startActivityForResult(intent, 6);
    }

}

package com.elnolia.uploader.services;

import android.os.AsyncTask;

/**
 * Runs the sign-in activity's work step off the UI thread and hands its result back.
 */
public class AuthenticateTask extends AsyncTask<String, Void, AuthResult> {
    final OAuthActivity activity;

    public AuthenticateTask(OAuthActivity activity) {
        this.activity = activity;
    }

    @Override
    protected AuthResult doInBackground(String... params) {
        return activity.authenticate(params);
    }

    @Override
    protected void onPostExecute(AuthResult result) {
        if (!activity.isFinishing()) {
            activity.onAuthResult(result);
        }
    }
}

/*
 * Removes services or credentials from shared preferences on a background thread while a progress
 * dialog is shown. The caller sets an optional completion callback and then calls startRemoval,
 * which stores the ids, the mode and the binder before execute so that doInBackground sees them.
 * For each id it drops the id from the matching JSON list in preferences and deletes every
 * preference key starting with that id; in credential mode it first removes each service using
 * that credential, along with all its keys. onPostExecute dismisses the dialog and reports to the
 * callback.
 */
package com.elnolia.uploader.layout;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.db.AppPreferences;
import com.elnolia.uploader.service.MonitorBinder;
import com.elnolia.uploader.util.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

public class ServiceRemover extends AsyncTask<Void, Void, Boolean> {

    private ProgressDialog progressDialog;
    private String[] ids;
    private Context ctx;
    private boolean byCredential;
    private MonitorBinder monitorBinder;
    
    public ServiceRemover(Context ctx) {
        this.ctx = ctx;
    }
    
    /**
     * Rewrites the JSON array stored under the given resource key, leaving out every element equal
     * to id; e.g. ["a","b","a"] with id "a" gives ["b"]. An empty or unreadable list is logged and
     * written back as "[]". Only the editor is changed, and the caller commits.
     */
    private void removeFromServiceList(SharedPreferences prefs, SharedPreferences.Editor editor, int key, String id) {
        
        JSONArray newRuns = new JSONArray();
        JSONArray runs = new JSONArray();
        String runList = prefs.getString(ctx.getString(key), "");
        if (!"".equals(runList)) {
            try {
                runs = new JSONArray(runList);
            } catch (JSONException e1) {
                Logger.logError(logTag, "Erro recuperando lista de servi\u00e7os", e1);
            }
        }
        for (int i = 0; i < runs.length(); i++) {
            try {
                if (! id.equals(runs.get(i))) {
                    newRuns.put(runs.get(i));
                }
            } catch (JSONException e) {
                Logger.logError(logTag, "Erro recuperando da lista de credenciais", e);
            }
        }
        editor.putString(ctx.getString(key), newRuns.toString());
    }
    
    /**
     * Queues removal of every preference key that starts with prefix, first passing state 1 for
     * that prefix to the binder when one is present; the caller commits.
     */
    private void removeKeysWithPrefix(SharedPreferences prefs, SharedPreferences.Editor editor, String prefix) {
        if (monitorBinder != null) {
            monitorBinder.setServiceState(prefix, 1);
        }
        Map<String, ?> entries = prefs.getAll();
        List<String> removeEntries = new ArrayList<String>();
        for (String entry : entries.keySet()) {
            if (entry.startsWith(prefix)) {
                removeEntries.add(entry);
            }
        }
        if (! removeEntries.isEmpty()) {
            for (String entry : removeEntries) {
                editor.remove(entry);
            }
        }
    }
    
    private CompletionCallback completionCallback;

    public ServiceRemover setCompletionCallback(CompletionCallback completionCallback) {
        this.completionCallback = completionCallback;
        return this;
    }
    
    @Override
    protected Boolean doInBackground(Void... voids) {
        
        SharedPreferences prefs = AppPreferences.getPreferences(ctx.getApplicationContext());
        SharedPreferences.Editor editor = prefs.edit();
        // Each id is committed on its own at the end of its pass, so each id's removals are
        // written before the next id is handled.
        for (String id : ids) {
            // remove target from credential list
            if (byCredential) {
                JSONArray newRuns = new JSONArray();
                JSONArray runs = new JSONArray();
                String runList = prefs.getString(ctx.getString(R.string.pref_services), "");
                if (!"".equals(runList)) {
                    try {
                        runs = new JSONArray(runList);
                    } catch (JSONException e1) {
                        Logger.logError(logTag, "Erro recuperando lista de serviços", e1);
                    }
                }
                for (int i = 0; i < runs.length(); i++) {
                    try {
                        String service = runs.getString(i);
                        String credential = prefs.getString(service + "." + ctx.getString(R.string.credential), "");
                        // A service tied to the removed credential loses all its keys and is left
                        // out of the rebuilt services list.
                        if (id.equals(credential)) {
                            removeKeysWithPrefix(prefs, editor, service);
                        } else {
                            newRuns.put(service);
                        }
                    } catch (JSONException e) {
                        Logger.logError(logTag, "Erro recuperando da lista de serviços", e);
                    }
                }
                editor.putString(ctx.getString(R.string.pref_services), newRuns.toString());
                removeFromServiceList(prefs, editor, R.string.credentials, id);
            } else {
                removeFromServiceList(prefs, editor, R.string.pref_services, id);
            }
            removeKeysWithPrefix(prefs, editor, id);
            editor.commit();
        }
        // Reports a change whenever at least one id was given, whether or not any key matched.
        return ids != null && ids.length > 0;
    }
    
    /**
     * Runs on the main thread from onPostExecute; the dialog shown in onPreExecute is closed
     * before the callback runs.
     */
    protected void onRemovalDone(Boolean changed) {
        super.onPostExecute(changed);
        progressDialog.dismiss();
        if (completionCallback != null) {
            completionCallback.onComplete(changed);
        }
    }

    @Override
    protected void onPostExecute(Boolean changed) {
        onRemovalDone(changed);
    }
    
    /**
     * ids must not be null, since doInBackground loops over them, and an AsyncTask can execute
     * only once, so each removal needs a new instance.
     */
    public void startRemoval(String[] ids, boolean byCredential, MonitorBinder monitorBinder) {
        
        this.ids = ids;
        this.byCredential = byCredential;
        this.monitorBinder = monitorBinder;
        execute();
    }
    
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        // An indeterminate dialog with an empty title, shown on the main thread before the
        // background work starts.
        progressDialog = ProgressDialog.show(ctx, "", ctx.getString(R.string.removing_services), true);
    }
    
    protected final String logTag = this.getClass().getName();
}

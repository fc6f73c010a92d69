package com.elnolia.uploader.layout;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.db.AppPreferences;
import com.elnolia.uploader.db.GeotagDatabase;
import com.elnolia.uploader.services.IUploadService;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads every stored alert into the viewer's rows, keeping the alert ids in the same order.
 */
class LoadWarningsTask extends AsyncTask<Void, Void, List<Map<String, Object>>> {
    final WarningViewerActivity activity;

    LoadWarningsTask(WarningViewerActivity activity) {
        this.activity = activity;
    }

    private String serviceTitle(SharedPreferences prefs, String uuid) {
        try {
            return ((IUploadService) Class.forName(prefs.getString(uuid + ".class", "")).newInstance()).getServiceName();
        } catch (Exception e) {
            return activity.getString(R.string.app_name);
        }
    }

    @Override
    protected List<Map<String, Object>> doInBackground(Void... params) {
        return activity.database.getAlerts();
    }

    @Override
    protected void onPostExecute(List<Map<String, Object>> alerts) {
        SharedPreferences prefs = AppPreferences.getPreferences(activity);
        DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT);
        List<Map> rows = new ArrayList<Map>();
        for (Map<String, Object> alert : alerts) {
            String uuid = (String) alert.get("uuid");
            Map row = new HashMap();
            row.put("title", serviceTitle(prefs, uuid));
            row.put("name", prefs.getString(uuid + "." + activity.getString(R.string.name), ""));
            row.put("date", format.format(new Date((Long) alert.get("date"))));
            row.put("msg", alert.get("message"));
            row.put("service", uuid);
            row.put("error", Integer.valueOf(GeotagDatabase.ERROR).equals(alert.get("kind")));
            rows.add(row);
            activity.warnings.add(alert.get("id"));
        }
        activity.items.addAll(rows);
        activity.adapter.notifyDataSetChanged();
    }
}

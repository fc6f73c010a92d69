package com.elnolia.uploader.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Upload queue, per-service task state and alerts. One process-wide instance, used from the UI,
 * GPS, upload and timer threads, so every method is synchronized.
 */
public class GeotagDatabase extends SQLiteOpenHelper {
    /** Entry states of the upload queue */
    static final int WAITING_GEOTAG = 0, READY = 1, STARTED = 2, DONE = 3, INVALID = 4, CLEARED = 5;
    /** Alert kinds */
    public static final int EVENT = 0, ERROR = 1;
    private static final String UNFINISHED = " IN (0,1,2)";

    private static GeotagDatabase instance;

    private GeotagDatabase(Context context) {
        super(context, "uploads.db", null, 1);
    }

    public static synchronized GeotagDatabase getInstance(Context context) {
        if (instance == null) {
            instance = new GeotagDatabase(context.getApplicationContext());
        }
        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL("CREATE TABLE uploads (path TEXT NOT NULL, uuid TEXT NOT NULL, state INTEGER NOT NULL,"
                + " latitude REAL DEFAULT 0, longitude REAL DEFAULT 0, altitude REAL DEFAULT 0,"
                + " has_geotag INTEGER DEFAULT 0, added INTEGER, PRIMARY KEY (path, uuid))");
        db.execSQL("CREATE TABLE tasks (uuid TEXT PRIMARY KEY, retries INTEGER DEFAULT 0,"
                + " next_run INTEGER DEFAULT 0, disabled INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE alerts (id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT, kind INTEGER,"
                + " date INTEGER, message TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    private long queryLong(String sql, String... args) {
        Cursor c = getReadableDatabase().rawQuery(sql, args);
        try {
            return c.moveToFirst() && !c.isNull(0) ? c.getLong(0) : 0;
        } finally {
            c.close();
        }
    }

    private void setState(String path, String uuid, int state, String where) {
        ContentValues values = new ContentValues();
        values.put("state", state);
        getWritableDatabase().update("uploads", values, "path=? AND uuid=?" + where, new String[]{path, uuid});
    }

    /** Writes the given task columns, creating the task row when missing. */
    private void updateTask(String uuid, ContentValues values) {
        SQLiteDatabase db = getWritableDatabase();
        ContentValues key = new ContentValues();
        key.put("uuid", uuid);
        db.insertWithOnConflict("tasks", null, key, SQLiteDatabase.CONFLICT_IGNORE);
        db.update("tasks", values, "uuid=?", new String[]{uuid});
    }

    /** Queues the file for each uuid, waiting for a geotag; pairs already known are kept as they are. */
    public synchronized void addFile(String path, List<String> uuids) {
        SQLiteDatabase db = getWritableDatabase();
        for (String uuid : uuids) {
            ContentValues values = new ContentValues();
            values.put("path", path);
            values.put("uuid", uuid);
            values.put("state", WAITING_GEOTAG);
            values.put("added", System.currentTimeMillis());
            db.insertWithOnConflict("uploads", null, values, SQLiteDatabase.CONFLICT_IGNORE);
        }
    }

    public synchronized void updateGeotag(String path, String uuid, double lat, double lon, double alt) {
        ContentValues values = new ContentValues();
        values.put("latitude", lat);
        values.put("longitude", lon);
        values.put("altitude", alt);
        values.put("has_geotag", (lat != 0 || lon != 0) ? 1 : 0);
        getWritableDatabase().update("uploads", values, "path=? AND uuid=?", new String[]{path, uuid});
    }

    /** Moves an entry waiting for its geotag to ready to upload. */
    public synchronized void markUploaded(String path, String uuid) {
        setState(path, uuid, READY, " AND state=" + WAITING_GEOTAG);
    }

    public synchronized void removeEntry(String path, String uuid) {
        getWritableDatabase().delete("uploads", "path=? AND uuid=? AND state=" + WAITING_GEOTAG,
                new String[]{path, uuid});
    }

    /** Services with files ready to upload and not disabled; the first is scheduled next. */
    public synchronized List<String> getUploadUuids() {
        List<String> uuids = new ArrayList<String>();
        Cursor c = getReadableDatabase().rawQuery("SELECT u.uuid FROM uploads u LEFT JOIN tasks t ON t.uuid=u.uuid"
                + " WHERE u.state IN (1,2) AND IFNULL(t.disabled,0)=0"
                + " GROUP BY u.uuid ORDER BY IFNULL(MAX(t.next_run),0), MIN(u.added)", null);
        try {
            while (c.moveToNext()) {
                uuids.add(c.getString(0));
            }
        } finally {
            c.close();
        }
        return uuids;
    }

    public synchronized int countPending() {
        return (int) queryLong("SELECT COUNT(*) FROM uploads WHERE state" + UNFINISHED);
    }

    public synchronized int getPendingCount(String uuid) {
        return (int) queryLong("SELECT COUNT(*) FROM uploads WHERE uuid=? AND state" + UNFINISHED, uuid);
    }

    /** Cleared entries stay known, so a rescan does not queue them again. */
    public synchronized void clearPending() {
        getWritableDatabase().execSQL("UPDATE uploads SET state=" + CLEARED + " WHERE state" + UNFINISHED);
    }

    public synchronized void clearPendingFor(String uuid) {
        getWritableDatabase().execSQL("UPDATE uploads SET state=" + CLEARED + " WHERE uuid=? AND state" + UNFINISHED,
                new Object[]{uuid});
    }

    /** The next file to upload, an upload left started by an earlier run first; null when none. */
    public synchronized String getNextFile(String uuid) {
        Cursor c = getReadableDatabase().rawQuery("SELECT path FROM uploads WHERE uuid=? AND state IN (1,2)"
                + " ORDER BY state DESC, added LIMIT 1", new String[]{uuid});
        try {
            return c.moveToFirst() ? c.getString(0) : null;
        } finally {
            c.close();
        }
    }

    public synchronized void markStarted(String file, String uuid) {
        setState(file, uuid, STARTED, "");
    }

    /** Marks the file done; the task's failed attempts and retry time start over. */
    public synchronized void finishFile(String file, String uuid) {
        setState(file, uuid, DONE, "");
        ContentValues values = new ContentValues();
        values.put("retries", 0);
        values.put("next_run", 0);
        updateTask(uuid, values);
    }

    public synchronized void markInvalidFile(String file, String uuid) {
        setState(file, uuid, INVALID, "");
    }

    /** {latitude, longitude, altitude} */
    public synchronized double[] getGeotag(String file, String uuid) {
        Cursor c = getReadableDatabase().rawQuery("SELECT latitude, longitude, altitude FROM uploads"
                + " WHERE path=? AND uuid=?", new String[]{file, uuid});
        try {
            return c.moveToFirst() ? new double[]{c.getDouble(0), c.getDouble(1), c.getDouble(2)} : new double[3];
        } finally {
            c.close();
        }
    }

    public synchronized boolean hasGeotag(String file, String uuid) {
        return queryLong("SELECT has_geotag FROM uploads WHERE path=? AND uuid=?", file, uuid) != 0;
    }

    /** Removes the task logically: its entries stay, but it gets no uploads until re-enabled. */
    public synchronized void disableTask(String uuid) {
        ContentValues values = new ContentValues();
        values.put("disabled", 1);
        updateTask(uuid, values);
    }

    public synchronized void setRetryTime(String uuid, long epochMillis) {
        ContentValues values = new ContentValues();
        values.put("next_run", epochMillis);
        updateTask(uuid, values);
    }

    public synchronized long getNextRunTime(String uuid) {
        return queryLong("SELECT next_run FROM tasks WHERE uuid=?", uuid);
    }

    /** Counts one failed attempt; false when more than maxRetries attempts have failed. */
    public synchronized boolean registerRetry(String uuid, int maxRetries) {
        long retries = queryLong("SELECT retries FROM tasks WHERE uuid=?", uuid) + 1;
        ContentValues values = new ContentValues();
        values.put("retries", retries);
        updateTask(uuid, values);
        return retries <= maxRetries;
    }

    private void resetTask(String uuid, int disabled) {
        ContentValues values = new ContentValues();
        values.put("retries", 0);
        values.put("next_run", 0);
        values.put("disabled", disabled);
        updateTask(uuid, values);
    }

    /** Re-enables the task with no failed attempts and no retry time. */
    public synchronized void resetFailures(String uuid) {
        resetTask(uuid, 0);
    }

    /** Files of the service still waiting to be sent. */
    public synchronized int getFailures(String uuid) {
        return (int) queryLong("SELECT COUNT(*) FROM uploads WHERE uuid=? AND state IN (1,2)", uuid);
    }

    /** A service leaving the on state: its task starts over, and is held until it is turned on. */
    public synchronized void resetService(String uuid) {
        resetTask(uuid, 1);
    }

    public synchronized boolean hasErrors() {
        return queryLong("SELECT COUNT(*) FROM alerts WHERE kind=" + ERROR) > 0;
    }

    private void addAlert(String uuid, int kind, String msg) {
        ContentValues values = new ContentValues();
        values.put("uuid", uuid);
        values.put("kind", kind);
        values.put("date", System.currentTimeMillis());
        values.put("message", msg);
        getWritableDatabase().insert("alerts", null, values);
    }

    public synchronized void setErrorMessage(String uuid, String msg) {
        addAlert(uuid, ERROR, msg);
    }

    public synchronized void addEvent(String uuid, String msg) {
        addAlert(uuid, EVENT, msg);
    }

    /** Alerts of one service, or of all when uuid is null. */
    public synchronized int countAlerts(String uuid) {
        return uuid == null ? (int) queryLong("SELECT COUNT(*) FROM alerts") : getAlertCount(uuid);
    }

    public synchronized int getAlertCount(String uuid) {
        return (int) queryLong("SELECT COUNT(*) FROM alerts WHERE uuid=?", uuid);
    }

    public synchronized boolean hasAlerts(String uuid) {
        return getAlertCount(uuid) > 0;
    }

    public synchronized void clearAlerts() {
        getWritableDatabase().delete("alerts", null, null);
    }

    public synchronized void clearAlertFor(String uuid) {
        getWritableDatabase().delete("alerts", "uuid=?", new String[]{uuid});
    }

    /** Every alert, newest first, as maps with id, uuid, kind, date and message. */
    public synchronized List<Map<String, Object>> getAlerts() {
        List<Map<String, Object>> alerts = new ArrayList<Map<String, Object>>();
        Cursor c = getReadableDatabase().rawQuery("SELECT id, uuid, kind, date, message FROM alerts ORDER BY id DESC", null);
        try {
            while (c.moveToNext()) {
                Map<String, Object> alert = new HashMap<String, Object>();
                alert.put("id", c.getLong(0));
                alert.put("uuid", c.getString(1));
                alert.put("kind", c.getInt(2));
                alert.put("date", c.getLong(3));
                alert.put("message", c.getString(4));
                alerts.add(alert);
            }
        } finally {
            c.close();
        }
        return alerts;
    }

    public synchronized void deleteAlert(long id) {
        getWritableDatabase().delete("alerts", "id=?", new String[]{String.valueOf(id)});
    }
}

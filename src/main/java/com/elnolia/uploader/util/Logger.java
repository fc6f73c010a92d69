/*
 * Sends each log call both to Android's log and, once init has set a folder, to a file; before
 * each append, a file that has grown past the size limit is deleted. Until init runs, or when no
 * folder is known, only android.util.Log gets the messages. The analytics methods send nothing
 * anywhere: they write a debug line under the tag Analytics, and getTracker only reads the version
 * before returning a new Tracker.
 */
package com.elnolia.uploader.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.util.Log;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.db.AppPreferences;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.util.Date;

/**
 * Wrapper over android.util.Log that also appends to the log file autouploader.log in the folder
 * chosen in the settings, up to the chosen size in KB; analytics calls go to the log.
 */
public final class Logger {
    /**
     * Filled by readVersion; it stays empty, and versionCode stays 0, when the package info can't
     * be read.
     */
    public static String versionName = "";
    public static int versionCode;

    private static File logFile;
    private static long maxSize;

    private Logger() {
    }

    /**
     * Any failure is only logged and leaves the earlier version values in place.
     */
    private static void readVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName;
            versionCode = info.versionCode;
        } catch (Exception e) {
            Log.w("Logger", "No package info", e);
        }
    }

    /** Reads the version and the log file settings; called again after a settings change. */
    public static synchronized void init(Context context) {
        readVersion(context);
        SharedPreferences prefs = AppPreferences.getPreferences(context);
        // getExternalFilesDir returns null when external storage is unavailable; then, with no
        // folder in the settings, logFile stays null and nothing is written to a file.
        File defaultDir = context.getExternalFilesDir(null);
        String folder = prefs.getString(context.getString(R.string.pref_logfile_location),
                defaultDir == null ? null : defaultDir.getAbsolutePath());
        logFile = folder == null ? null : new File(folder, "autouploader.log");
        try {
            // The setting is stored as text in KB: "1000" gives 1000 * 1024 = 1,024,000 bytes.
            // Text that isn't a number falls back to the same limit.
            maxSize = Long.parseLong(prefs.getString(context.getString(R.string.pref_logsize), "1000")) * 1024;
        } catch (NumberFormatException e) {
            maxSize = 1000 * 1024;
        }
    }

    public static Tracker getTracker(Context context) {
        readVersion(context);
        return new Tracker();
    }

    /**
     * Synchronized like init, so lines from several threads don't interleave and logFile and
     * maxSize can't change halfway through a write.
     */
    private static synchronized void write(char level, String tag, String msg, Throwable t) {
        if (logFile == null) {
            return;
        }
        // The check runs before the append, so the file can pass maxSize by one entry; the next
        // write then deletes it and starts a new file with its own entry.
        if (logFile.length() > maxSize) {
            logFile.delete();
        }
        try {
            // The file is opened in append mode and closed after each entry, so every line reaches
            // the file at once.
            PrintWriter out = new PrintWriter(new FileWriter(logFile, true));
            out.println(DateFormat.getDateTimeInstance().format(new Date()) + " " + level + "/" + tag + ": " + msg);
            if (t != null) {
                t.printStackTrace(out);
            }
            out.close();
        } catch (IOException e) {
            // A failed write is reported only to Android's log; the caller never sees it.
            Log.w("Logger", "Log file not written", e);
        }
    }

    public static boolean isLoggable(int level) {
        // Log.VERBOSE is the lowest Android level, so every standard level passes.
        return level >= Log.VERBOSE;
    }

    public static void logVerbose(String tag, String msg) {
        Log.v(tag, msg);
        write('V', tag, msg, null);
    }

    public static void logDebug(String tag, String msg) {
        Log.d(tag, msg);
        write('D', tag, msg, null);
    }

    public static void logDebug(String tag, String msg, Throwable t) {
        Log.d(tag, msg, t);
        write('D', tag, msg, t);
    }

    public static void logInfo(String tag, String msg) {
        Log.i(tag, msg);
        write('I', tag, msg, null);
    }

    public static void logWarning(String tag, String msg) {
        Log.w(tag, msg);
        write('W', tag, msg, null);
    }

    public static void logError(String tag, String msg) {
        Log.e(tag, msg);
        write('E', tag, msg, null);
    }

    public static void logError(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
        write('E', tag, msg, t);
    }

    public static void sendEvent(Context context, String action, String label) {
        logDebug("Analytics", "event " + action + ": " + label);
    }

    /**
     * Logs a purchase line made from item, store and detail.
     */
    public static void trackException(String item, String store, String detail) {
        logDebug("Analytics", "purchase " + item + " (" + store + "): " + detail);
    }

    public static void logScreen(String screen) {
        logDebug("Analytics", "screen " + screen);
    }

    /**
     * Logs the class's simple name as a screen; Main.class, for example, is logged as "screen
     * Main".
     */
    public static void logClass(Class clazz) {
        logScreen(clazz.getSimpleName());
    }
}

package com.elnolia.uploader.db;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's single preferences file. BackupAgent backs up this file by its name.
 */
public final class AppPreferences {
    public static final String FILE_NAME = "com.elnolia.uploader_preferences";

    private AppPreferences() {
    }

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE);
    }
}

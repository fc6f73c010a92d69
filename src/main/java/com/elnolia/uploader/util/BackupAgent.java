/*
 * Registers a shared-preferences backup helper under the key "prefs", so Android's backup service
 * saves and restores the preference file named by PREFS.
 */
package com.elnolia.uploader.util;

import android.app.backup.BackupAgentHelper;
import android.app.backup.SharedPreferencesBackupHelper;

public class BackupAgent extends BackupAgentHelper {
	
	final String PREFS = "com.elnolia.uploader_preferences";
	final String PREFS_BACKUP = "preferences";
	
	@Override
	public void onCreate() {
		
		SharedPreferencesBackupHelper prefs = new SharedPreferencesBackupHelper(getApplicationContext(), PREFS ,PREFS_BACKUP);
		
		addHelper("prefs", prefs);
	}
}

/*
 * Settings screen for uploads to the photo service, built from its own preference XML; it defines
 * no album ids and adds a folder picker when it is created.
 */
package com.elnolia.uploader.services.fivehundredpx;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.services.ServicePreferences;

public class FiveHundredPxPreferences extends ServicePreferences {
    
    @Override
    protected int getPreferencesXml() {
        return R.xml.preferences_fivehundredpx;
    }
    
    @Override
    protected void initDefaults() {
        // Writes the privacy default of true only when no value is stored yet, so a choice the
        // user has already made is not overwritten.
        if (!preferences.contains(getKey(R.string.fivehundredpx_privacy))) {
            SharedPreferences.Editor ed = preferences.edit();
            ed.putBoolean(getKey(R.string.fivehundredpx_privacy), true);
            ed.commit();
        }
    }
    
    @Override
    protected int[] getAlbumIds() {
        return new int[0];
    }
    
    @Override
    protected int[] getAlbumPathIds() {
        return new int[0];
    }
    
    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        addFolderPicker(R.id.fivehundredpx_folders, new int[] { R.id.fivehundredpx_folders, R.string.fivehundredpx_tags }, new int[0]);
    }
}

/*
 * Preference screen for a deviantART account, built from its XML. It has one folder picker, writes
 * no defaults and has no album preferences.
 */
package com.elnolia.uploader.services.deviantart;

import android.os.Bundle;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.services.ServicePreferences;

public class DeviantArtPreferences extends ServicePreferences {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The folders view id is both the picker and its only target field. The empty array means
		// no album preferences are tied to it.
		addFolderPicker(R.id.deviantart_folders, new int[] { R.id.deviantart_folders }, new int[] {});
	}

	@Override
	protected int getPreferencesXml() {
		return R.xml.preferences_deviantart;
	}
	
	@Override
	protected void initDefaults() {
	}
	
	@Override
	protected int[] getAlbumIds() {
		return new int[] {};
	}

	@Override
	protected int[] getAlbumPathIds() {
		return new int[] {};
	}

}

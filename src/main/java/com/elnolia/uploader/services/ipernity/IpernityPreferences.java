/*
 * Supplies the settings screen for this service: its preference XML, first-run defaults for
 * visibility, title, safety level, license, keywords, description and permissions, and a folder
 * picker. Both album id lists are empty arrays.
 */
package com.elnolia.uploader.services.ipernity;

import android.content.SharedPreferences;
import android.os.Bundle;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.services.ServicePreferences;

public class IpernityPreferences extends ServicePreferences {
	@Override
	protected int getPreferencesXml() {
		return R.xml.preferences_ipernity;
	}

	@Override
	protected void initDefaults() {
		// Defaults are written only when the description key is missing, so all eleven values are
		// set together once and never replace values a user has already saved.
		if (!this.preferences.contains(this.getKey(R.string.ipernity_description))) {
			SharedPreferences.Editor editor = this.preferences.edit();
			editor.putBoolean(this.getKey(R.string.ipernity_public), false);
			editor.putBoolean(this.getKey(R.string.ipernity_friend), false);
			editor.putBoolean(this.getKey(R.string.ipernity_family), false);
			editor.putBoolean(this.getKey(R.string.ipernity_title), true);
			editor.putString(this.getKey(R.string.ipernity_safetylevel), "1");
			editor.putString(this.getKey(R.string.ipernity_license), "1");
			editor.putString(this.getKey(R.string.ipernity_keywords), "");
			editor.putString(this.getKey(R.string.ipernity_description), "Uploaded by <a href=\"http://app.example\">Auto Uploader</a>");
			editor.putString(this.getKey(R.string.ipernity_perm_comment), "5");
			editor.putString(this.getKey(R.string.ipernity_perm_tag), "5");
			editor.putString(this.getKey(R.string.ipernity_perm_tagme), "5");
			editor.commit();
		}
	}
	
	@Override
	protected int[] getAlbumIds() {
		return new int[] {};
	}
	
	@Override
	protected int[] getAlbumPathIds() {
		return new int[] {};
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers the picker with its view id, the license key and the three permission keys,
		// and passes no album keys.
		this.addFolderPicker(R.id.ipernity_folders,
				new int[] {R.id.ipernity_folders, R.string.ipernity_license, R.string.ipernity_perm_comment,  R.string.ipernity_perm_tag, R.string.ipernity_perm_tagme},
				new int[] {});
	}
}

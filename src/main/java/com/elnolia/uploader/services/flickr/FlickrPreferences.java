/*
 * Preference screen for Flickr uploads: it lists no album ids, adds a folder picker in onCreate,
 * and seeds default settings once in initDefaults.
 */
package com.elnolia.uploader.services.flickr;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.services.ServicePreferences;

public class FlickrPreferences extends ServicePreferences
{

	
	@Override
	protected int[] getAlbumIds()
	{
		return new int[] {};
	}

	@Override
	protected int[] getAlbumPathIds()
	{
		return new int[] {};
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Reports RESULT_OK with the launching intent up front, so the caller gets OK even if the
		// user leaves without changing anything.
		getActivity().setResult(Activity.RESULT_OK, getActivity().getIntent());
		addFolderPicker(R.id.flickr_folders, new int[] { R.id.flickr_folders, R.string.flickr_description, R.string.flickr_hidden }, new int[] {});
	}

	@Override
	protected void initDefaults()
	{
		// The description key serves as the first-run marker: once it exists, none of these
		// defaults is written again. The values match the fallbacks FlickrUploader.buildExtras
		// passes.
		if (!preferences.contains( getString(R.string.flickr_description)))
		{
			SharedPreferences.Editor prefs = preferences.edit();
			prefs.putBoolean( getString(R.string.flickr_privacy), false);
			prefs.putBoolean( getString(R.string.flickr_public), false);
			prefs.putBoolean( getString(R.string.flickr_friend), false);
			prefs.putBoolean( getString(R.string.flickr_family), false);
			prefs.putBoolean( getString(R.string.flickr_title), true);
			prefs.putBoolean( getString(R.string.flickr_hidden), false);
			prefs.putString( getString(R.string.flickr_safetylevel), "1");
			prefs.putString( getString(R.string.flickr_tags), "");
			prefs.putString( getString(R.string.flickr_description), "Uploaded by <a href=\"http://autouploader.example\">Auto Uploader</a>");
			prefs.commit();
		}
	}

	@Override
	protected int getPreferencesXml()
	{		
		return R.xml.preferences_flickr;
	}
}

/*
 * Settings screen for Dropbox uploads, centred on choosing the target folder. initDefaults seeds
 * the album preference with "/Photos", and onCreate attaches a folder picker to that preference.
 * loadAlbums lists the subfolders of one Dropbox path with a signed GET, using the token pair
 * stored by the sign-in, and returns a map from space-encoded path to folder name.
 */
package com.elnolia.uploader.services.dropbox;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthException;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.services.ServicePreferences;
import com.elnolia.uploader.services.ServiceException;
import com.elnolia.uploader.util.OAuthUtil;
import com.elnolia.uploader.util.Logger;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DropboxPreferences extends ServicePreferences {
	@Override
	protected int getPreferencesXml() { return R.xml.preferences_dropbox; }

	@Override
	protected void initDefaults() {
		// Writes only when the key is absent, so a folder the user chose is never overwritten.
		if(!preferences.contains(getString(R.string.dropbox_album))){
			SharedPreferences.Editor editor = preferences.edit();
			editor.putString(getString(R.string.dropbox_album), "/Photos");
			editor.commit();
		}
	}

	@Override
	protected int[] getAlbumIds() { return new int[]{R.string.dropbox_album}; }
	@Override
	protected int[] getAlbumPathIds() { return new int[]{R.string.dropbox_album_path}; }
	
	/**
	 * Replaces spaces with "%20" one at a time, resuming the search just past the last replaced
	 * position; for "/My Pics" the space at index 3 gives "/My%20Pics".
	 */
	private String encodeSpaces(String path){
		int index = 0;
		while(true){
			index = path.indexOf(' ', index + 1);
			if(index == -1)
				break;
			path = path.substring(0, index) + "%20" + path.substring(index + 1);
		}
		return path;
	}
	
	@Override
	protected Map loadAlbums(Activity activity, Object... extras) throws ServiceException{
		OAuthConsumer consumer = new CommonsHttpOAuthConsumer(getString(R.string.dropbox_key), getString(R.string.dropbox_secret));
		consumer.setTokenWithSecret(getPref(activity, R.string.dropbox_user_token), getPref(activity, R.string.dropbox_user_secret));
		Bundle params = new Bundle();
		params.putString("list", "true");
		params.putString("file_limit", "0");
		StringBuilder errorStb = new StringBuilder();
		String path = "/";
		// The path to list comes from the second extra when it is given and non-null; otherwise
		// the root "/" is listed.
		if(extras != null && extras.length > 1){
			if(extras[1] != null)
				path = extras[1].toString();
		}
		Map result = new HashMap();
		try {
			String json = OAuthUtil.signedGet(getString(R.string.dropbox_path_url) + encodeSpaces(path), null, params, consumer);
			JSONObject data = new JSONObject(json);
			// Without "contents" the result is an empty map rather than an error.
			if(data.has("contents")){
				JSONArray contents = data.getJSONArray("contents");
				String value;
				JSONObject item;
				for(int i = 0; i < contents.length(); i++){
					item = contents.getJSONObject(i);
					// Only folders are kept; an entry "/Photos/Trip 2" is stored as key
					// "/Photos/Trip%202" mapped to "Trip 2".
					if(item.getBoolean("is_dir")){
						value = item.getString("path");
						result.put(encodeSpaces(value), value.substring(value.lastIndexOf('/') + 1));
					}
				}
			}
		} catch (JSONException e) {
			Logger.logError(logTag, "Error in JSON", e);
			errorStb.append(formatString(R.string.album_update_error, e.getLocalizedMessage()));
		} catch (MalformedURLException e) {
			Logger.logError(logTag, "Error in URL", e);
			errorStb.append(formatString(R.string.album_update_error_critical, e.getLocalizedMessage()));
		} catch (IOException e) {
			Logger.logError(logTag, "IOException", e);
			errorStb.append(formatString(R.string.album_update_error, e.getLocalizedMessage()));
		} catch (OAuthException e) {
			Logger.logError(logTag, "Error signing", e);
			errorStb.append(formatString(R.string.album_update_error, e.getLocalizedMessage()));
		}
		// Only one catch runs per call, so a non-empty builder holds a single error message, which
		// is thrown instead of returning a partial map.
		if(errorStb.length() > 0)
			throw new ServiceException(this, errorStb.toString());
		return result;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addFolderPicker(R.id.dropbox_folders, new int[]{R.id.dropbox_folders}, new int[]{R.string.dropbox_album});
	}
}

/*
 * Preference screen for a Google Drive account that also supplies Drive folders to the folder
 * picker. initDefaults sets a description and an empty album the first time the screen is set up.
 * loadAlbums first asks CredentialTokens for a fresh access token. It then pages through the Drive
 * files listing with a query for folders under one parent and collects folder id to title pairs. A
 * token, JSON or network problem is thrown as a ServiceException.
 */
package com.elnolia.uploader.services.drive;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.SparseArray;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.services.CredentialTokens;
import com.elnolia.uploader.services.ServiceException;
import com.elnolia.uploader.services.ServicePreferences;
import com.elnolia.uploader.util.OAuthUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Google Drive preferences, including the folder list.
 */
public class DrivePreferences extends ServicePreferences {

	@Override
	protected int getPreferencesXml() {
		return R.xml.preferences_drive;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addFolderPicker(R.id.drive_folders, new int[] { R.id.drive_folders, R.string.drive_description },
				new int[] { R.string.drive_album });
	}

	@Override
	protected void initDefaults() {
		// Defaults are written only when no description is stored yet, so a description the user
		// has set is kept. The album is set to empty in the same commit.
		if (!preferences.contains(getKey(R.string.drive_description))) {
			SharedPreferences.Editor edit = preferences.edit();
			edit.putString(getKey(R.string.drive_description),
					"Uploaded by Auto Uploader (http://photo-sync.example)");
			edit.putString(getKey(R.string.drive_album), "");
			edit.commit();
		}
	}

	@Override
	protected int[] getAlbumIds() {
		return new int[] { R.string.drive_album };
	}

	@Override
	protected int[] getAlbumPathIds() {
		return new int[] { R.string.drive_album_path };
	}
	
	@Override
	protected Map loadAlbums(Activity act, Object... tags) throws ServiceException {
		Map folderList = new HashMap<String, String>();
		// Only tags[1] is used, as the parent folder id. For example, with tags {x, "abc"} the
		// query ends "and 'abc' in parents", and with no tags the parent is root.
		StringBuilder q = new StringBuilder("mimeType = 'application/vnd.google-apps.folder' and '");
		if (tags == null || tags.length == 0 || tags[1] == null)
			q.append("root");
		else
			q.append(tags[1]);
		q.append("' in parents");
		// The refresh is not forced here. Key 1 of the result holds an error message, and key 2
		// holds its kind, where "I" marks a network error.
		SparseArray<String> result = CredentialTokens.refreshToken(getContext(), preferences, uuid, false,
				R.string.google_client_id, R.string.google_client_secret, R.string.google_auth_token_url,
				R.string.drive_auth_access_token_expires, R.string.drive_auth_refresh_token, R.string.drive_auth_access_token);
		// Any error while checking the token
		if (result.get(1) != null) {
			if ("I".equals(result.get(2))) {
				// Just an intermittent network error
				throw new ServiceException(this, getKey( R.string.uploading_notif_error_network));
			} else {
				throw new ServiceException(this, result.get(1));
			}
		} else {
			StringBuilder errors = new StringBuilder();
			Bundle params = new Bundle();
			params.putString("q", q.toString());
			Bundle headers = new Bundle();
			// The token preference is read only after refreshToken has run.
			headers.putString("Authorization", "Bearer " + getPref(R.string.drive_auth_access_token));
			try {
				String nextPage = null;
				// Each page's items are merged into the map keyed by folder id, so a repeated id
				// keeps the last title. The loop repeats while the reply holds a nextPageToken,
				// which is put into params for the next request.
				do {
					String response = OAuthUtil.getRequest(getKey(R.string.drive_folders_url),
							headers, params, true);
					JSONObject j;
					try {
						j = new JSONObject(response);
					} catch (JSONException e) {
						throw new ServiceException(this, formatString(R.string.album_update_error_critical, response));
					}
					JSONArray arr = j.getJSONArray("items");
					for (int i=0; i<arr.length(); i++) {
						folderList.put(arr.getJSONObject(i).getString("id"), arr.getJSONObject(i).getString("title"));
					}
					if (j.has("nextPageToken")) {
						params.putString("pageToken", j.getString("nextPageToken"));
						nextPage = params.getString("pageToken");
					} else {
						nextPage = null;
					}
				} while (null != nextPage);
			} catch (JSONException e) {
				errors.append(formatString(R.string.album_update_error, e.getLocalizedMessage()));
			} catch (MalformedURLException e) {
				errors.append(formatString(R.string.album_update_error_critical, e.getLocalizedMessage()));
			} catch (IOException e) {
				errors.append(formatString(R.string.album_update_error, e.getLocalizedMessage()));
			}
			if (errors.length() > 0) {
				throw new ServiceException(this, errors.toString());
			}
		}
		
		// Keys are folder ids and values are titles. The map is empty when the parent has no
		// subfolders.
		return folderList;
	}
}

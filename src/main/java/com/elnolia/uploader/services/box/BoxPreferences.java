/*
 * Box settings screen that seeds default values and lists the folders a user can pick as the
 * upload target. loadAlbums first refreshes the stored token. It then pages through one folder's
 * children with the bearer token and keeps only entries of type folder, as an id-to-name map.
 * onCreate attaches a folder picker tied to the folder setting.
 */
package com.elnolia.uploader.services.box;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.SparseArray;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.services.CredentialTokens;
import com.elnolia.uploader.services.ServiceException;
import com.elnolia.uploader.services.ServicePreferences;
import com.elnolia.uploader.util.Logger;
import com.elnolia.uploader.util.OAuthUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BoxPreferences extends ServicePreferences {

	@Override
	protected int getPreferencesXml() {
		return R.xml.preferences_box;
	}


	@Override
	protected void initDefaults() {
		// Defaults are written only when no folder is stored yet, so existing choices are kept;
		// the folder key serves as the marker that all four defaults are present.
		if (!preferences.contains(getKey(R.string.box_album))) {
			final SharedPreferences.Editor edit = preferences.edit();
			// This is the same "0" that loadAlbums uses when no folder is given and that the
			// uploader falls back to.
			edit.putString(getKey(R.string.box_album), "0");
			edit.putBoolean(getKey(R.string.box_share), false);
			edit.putString(getKey(R.string.box_share_message), "");
			edit.putString(getKey(R.string.box_share_emails), "");
			edit.commit();
		}

	}

	@Override
	protected int[] getAlbumIds() {
		return new int[] {
				R.string.box_album
		};
	}

	@Override
	protected int[] getAlbumPathIds() {
		return new int[] {
				R.string.box_album_path
		};
	}

	@Override
	protected Map loadAlbums(Activity activity, Object... params) throws ServiceException {
		StringBuilder errMsg = new StringBuilder();
		Map ret = new HashMap();

		//refresh the token
		SparseArray<Object> tmpPrefs = CredentialTokens.refreshToken(activity, preferences, this.uuid, false, 
				R.string.box_api_key, 
				R.string.box_client_secret, 
				R.string.box_token_url, 
				R.string.box_auth_refresh_token_expires, 
				R.string.box_auth_refresh_token, 
				R.string.box_auth_token);
		// A non-null entry at key 1 holds the refresh error message; when key 2 equals "I", the
		// generic network message is used instead.
		if (tmpPrefs.get(1) != null) {
			if ("I".equals(tmpPrefs.get(2))) {
				throw new ServiceException(this, getKey(R.string.uploading_notif_error_network));
			}
			else {
				throw new ServiceException(this, (String)tmpPrefs.get(1));
			}
		}

		//prepare connection headers
		Bundle header = new Bundle();
		header.putString("Authorization", "Bearer " + getPref(R.string.box_auth_token));

		//prepare params
		Bundle b = new Bundle();
		b.putString("fields", "name,id,type");
		b.putString("limit", "100");
		// The folder to list comes from the second varargs element; a shorter array or a null
		// element falls back to "0".
		String folder = "0";
		if (params != null && params.length > 1 && params[1] != null) {
			folder = params[1].toString();
		}

		String folderUrl;
		//get the folder list
		int offset = 0;
		// Each pass reuses the same header and parameter bundles and changes only the offset.
		do {
			try {
				folderUrl = formatString(R.string.box_folders_url, folder);
				b.putString("offset", String.valueOf(offset));
				String requestRes = OAuthUtil.getRequest(folderUrl, header, b, true);
				Logger.logDebug(logTag, requestRes);
				JSONObject resObj = new JSONObject(requestRes);

				//update entries offset
				JSONArray entries = resObj.getJSONArray("entries");
				// The offset grows by the number of entries received, so with total_count 250 and
				// limit 100 the requests use offsets 0, 100 and 200 and stop once the offset
				// reaches 250.
				offset += entries.length();

				JSONObject entry;
				for (int i = 0; i < entries.length(); i++) {
					entry = entries.getJSONObject(i);

					//add a folder
					if ("folder".equals(entry.getString("type"))) {
						// Only folders are kept, and a repeated id overwrites the name stored
						// earlier.
						ret.put(entry.getString("id"), 
								entry.getString("name"));
					}
				}

				//if there aren't more folders to query, get out from the loop
				if (offset >= resObj.getInt("total_count")) break;
			}
			catch(MalformedURLException ex) {
				//internal error
				errMsg.append(formatString(R.string.album_update_error_critical, ex.getLocalizedMessage()));
			}
			catch(IOException ex) {
				//error with conection
				errMsg.append(formatString(R.string.album_update_error, ex.getLocalizedMessage()));
			}
			catch(JSONException ex) {
				//error parsing the response
				errMsg.append(formatString(R.string.album_update_error, ex.getLocalizedMessage()));
			}

			//if an error has ocurrend, get out from the loop
			if (errMsg.length() > 0) break;
		}
		while(true);

		//threat the error
		if (errMsg.length() > 0) {
			// The first failure ends paging, and any folders already collected are dropped when
			// the exception is thrown.
			throw new ServiceException(this, errMsg.toString());
		}

		return ret;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The folder picker is attached only after the base class has finished its own setup.
		super.onCreate(savedInstanceState);
		
		//bind folders
		addFolderPicker(
				R.id.box_folders, 
				new int[] {
						R.id.box_folders,
						R.string.box_share
				}, 
				new int[] {
						R.string.box_album
				});
	}


}

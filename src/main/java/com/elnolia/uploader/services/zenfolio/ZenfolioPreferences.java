/*
 * Album settings screen that lists folders by calling the JSON-RPC LoadGroup method on a parent
 * group. loadAlbums first renews the token by signing in again with the stored login whenever the
 * saved expiry has passed. Then it returns a map from element Id to a label whose first character
 * marks the kind. Any error message it collects becomes a ServiceException instead of a partial
 * map.
 */
package com.elnolia.uploader.services.zenfolio;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.SparseArray;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.services.ServiceException;
import com.elnolia.uploader.services.ServicePreferences;
import com.elnolia.uploader.util.Logger;
import com.elnolia.uploader.util.OAuthUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ZenfolioPreferences extends ServicePreferences {

	@Override
	protected int[] getAlbumPathIds() {
		return new int[]{R.string.zenfolio_album_list};
	}

	@Override
	protected int[] getAlbumIds() {
		return new int[]{R.string.zenfolio_album};
	}
	
	@Override
	protected boolean supportsAlbumList() {
		return true;
	}
	

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The same view id is given as the single target list, with no ids for the second list.
        int folders = R.id.zenfolio_folders;
        this.addFolderPicker(folders, new int[]{folders}, new int[0]);
    }

	@Override
	protected int getPreferencesXml() {
		return R.xml.preferences_zenfolio;
	}

	@Override
	protected void initDefaults() {
	}

	@Override
	protected Map loadAlbums(Activity activity, Object... params) throws ServiceException {
		StringBuilder msg = new StringBuilder();
		Map albums = new HashMap();
		long parentGroup;
		Bundle headers;
		String auth;
		// A missing expiry defaults to 0, so an account without one always signs in again first.
		// The new token is written under the uuid-prefixed key, and its expiry is set to now plus
		// 24 hours.
		if(this.getLongPref(R.string.zenfolio_user_token_expires, 0L) < System.currentTimeMillis()) {
			auth = this.getPref(R.string.zenfolio_login_username);
			String status = this.getPref(R.string.zenfolio_login_password);
			SparseArray descr = ZenfolioApi.authenticate(activity, auth, status);
			if(descr.get(2) != null) {
				throw new ServiceException(this, descr.get(1).toString());
			}

			SharedPreferences.Editor response = this.preferences.edit();
			response.putString(this.uuid + "." + this.getKey(R.string.zenfolio_user_token), descr.get(R.string.zenfolio_user_token).toString());
			response.putLong(this.uuid + "." + this.getKey(R.string.zenfolio_user_token_expires), System.currentTimeMillis() + 86400000L);
			response.commit();
		}

		parentGroup = 0L;
		// params[1], when present, is a group Id as a string chosen while browsing, for example
		// "123" gives 123L. Otherwise the root group saved at sign-in is used.
		if(params != null && params.length > 1 && params[1] != null) {
			parentGroup = Long.parseLong((String)params[1]);
		} else {
			parentGroup = this.getLongPref(R.string.zenfolio_user_root, 0L);
		}

		headers = new Bundle();
		headers.putString("X-Zenfolio-Token", this.getPref(R.string.zenfolio_user_token));
		headers.putString("User-Agent", this.getKey(R.string.app_name));
		headers.putString("Content-Type", "application/json");
		try {
			JSONObject object = new JSONObject();
			object.put("method", "LoadGroup");
            JSONArray groupParams;
			(groupParams = new JSONArray()).put(parentGroup);
            // The parameters are the group id, the "Level1" detail level and true.
            groupParams.put("Level1");
            groupParams.put(true);
            object.put("params", groupParams);
			object.put("id", (new Random()).nextInt());
			String response = OAuthUtil.postRaw(this.getKey(R.string.zenfolio_url), headers, null, object.toString(), false);
			Logger.logVerbose(this.logTag, response);
			JSONObject json = new JSONObject(response);
			if(json.get("error") != JSONObject.NULL) {
				msg.append(json.getJSONObject("error").get("message"));
			} else {
				JSONArray folders = json.getJSONObject("result").getJSONArray("Elements");

				for(int i=0; i<folders.length(); ++i) {
					JSONObject grp = folders.getJSONObject(i);
					// Groups get a leading space and photo sets get "f" before the title, so the
					// caller can tell them apart. The map is keyed by Id, so a repeated Id keeps
					// only the last element.
					if("Group".equals(grp.optString("$type"))) {
						auth = " " + grp.getString("Title");
					} else if(!grp.isNull("UploadUrl")) {
				        auth = "f" + grp.getString("Title");
				    } else {
				        // Photo sets without an upload URL are not offered
				        continue;
				    }
					
					albums.put(grp.getString("Id"), auth);
				}
			}
		} catch (IOException e) {
			Logger.logError(this.logTag, "Error calling server", e);
			msg.append(this.formatString(R.string.album_update_error_critical, e.getLocalizedMessage()));
		} catch (JSONException e) {
			Logger.logError(this.logTag, "Error reading JSON", e);
			msg.append(this.formatString(R.string.album_update_error_critical, e.getLocalizedMessage()));
		}

		// An error from the server, from I/O or from JSON all lead to an exception here, and
		// albums found before the error are dropped.
		if(msg.length() > 0) {
			throw new ServiceException(this, msg.toString());
		} else {
			return albums;
		}
	}
}

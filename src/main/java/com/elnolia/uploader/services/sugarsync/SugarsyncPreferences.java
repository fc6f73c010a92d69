/*
 * Settings screen for SugarSync that lists folders so the user can pick an upload target.
 * loadAlbums exchanges the refresh token saved at sign-in for an access token. It then requests
 * the contents of a folder: the stored albums URL by default, or a URL passed as params[1] when
 * browsing deeper. The XML reply becomes a map from each child folder's reference URL to its
 * display name. onCreate wires a folder picker on the sugarsync_folders view to the
 * sugarsync_album preference, which the uploader later reads.
 */
package com.elnolia.uploader.services.sugarsync;

import android.app.Activity;
import android.os.Bundle;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.HttpResponse;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.services.ServiceException;
import com.elnolia.uploader.services.ServicePreferences;
import com.elnolia.uploader.util.Logger;
import com.elnolia.uploader.util.OAuthUtil;
import com.elnolia.uploader.util.XmlToJsonParser;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class SugarsyncPreferences extends ServicePreferences {

	@Override
	protected int getPreferencesXml() {
		return R.xml.preferences_sugarsync;
	}

	@Override
	protected void initDefaults() {
	}

	@Override
	protected int[] getAlbumIds() {
		return new int[] { R.string.sugarsync_album };
	}

	@Override
	protected int[] getAlbumPathIds() {
		return new int[] { R.string.sugarsync_album_list };
	}

	/**
	 * Only params[1] is read here. It is an optional folder or album URL that replaces the stored
	 * albums URL.
	 */
	@Override
	protected Map loadAlbums(Activity act, Object... params)
			throws ServiceException {
		Map albums = new HashMap();
		String credentials = null;
		try {
			credentials = SugarsyncAuthClient.exchangeRefreshToken(
					getContext(), getPref(R.string.sugarsync_auth));
		} catch (IOException e1) {
			Logger.logError(logTag, "Error getting token to retrieve albuns", e1);
			throw new ServiceException(this, e1.getLocalizedMessage());
		}
		// A null token ends the call with an empty map rather than an error.
		if (credentials == null) {
			return albums;
		}
		String folders = getPref(R.string.sugarsync_album_contents);
		if(params != null && params.length > 1 && params[1] != null){
			folders = params[1].toString();
			// Album URLs are rewritten to the folder form. ".../album/abc" becomes
			// ".../folder/abc", where 7 is the length of "/album/". The check idx > 0 leaves the
			// URL as it is when "/album/" is missing.
			int idx = folders.indexOf("/album/");
			if(idx > 0){
				folders = folders.substring(0, idx) + "/folder/" + folders.substring(idx + 7);
			}
		}
		// Appends the contents suffix once, so ".../folder/abc" becomes ".../folder/abc/contents",
		// and a URL that already ends with it is left alone.
		if(!folders.endsWith("/contents")){
			folders += "/contents";
		}
		Logger.logVerbose(logTag, "Sugarsync folder retrieve URL: " + folders);
		HttpGet mRequest = new HttpGet(folders);
		mRequest.addHeader("Authorization", credentials);
		DefaultHttpClient client = new DefaultHttpClient();
		HttpResponse response;
		try {
			response = client.execute(mRequest);
			// Only exactly 200 counts as success here, unlike the whole 2xx range accepted by the
			// POST calls.
			if (response.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
				Logger.logDebug(logTag,
						"sugarsync retrieve albums code="
								+ response.getStatusLine().getStatusCode() + ", msg="
								+ response.getStatusLine().getReasonPhrase());
				throw new ServiceException(this, response.getStatusLine().getStatusCode()
						+ "-" + response.getStatusLine().getReasonPhrase());
			}
			String responseBody = OAuthUtil.readBody(response);
			JSONObject converted = XmlToJsonParser.parseToJson(responseBody, null);
			Logger.logVerbose(logTag, converted.toString());
			JSONObject folderContents = converted.getJSONObject("collectionContents");
			JSONArray folderList = new JSONArray();
			// The XML-to-JSON result holds a single object for one collection and an array for
			// several. Both cases are normalised to an array, and a reply with no collection gives
			// an empty one.
			if(folderContents.has("collection")){
				if(folderContents.get("collection") instanceof JSONArray){
					folderList = folderContents.getJSONArray("collection");
				} else {
					folderList.put(folderContents.getJSONObject("collection"));
				}
			}
			for(int i = 0; i < folderList.length(); i++){
				// Each folder's ref is the key and its displayName the value, so a repeated ref
				// keeps the last name seen.
				albums.put(folderList.getJSONObject(i).getString("ref"), folderList.getJSONObject(i).getString("displayName"));
			}
		} catch (IOException e) {
			Logger.logError(logTag, "Error requesting user albums", e);
			throw new ServiceException(this, e.getLocalizedMessage());
		} catch (Exception e) {
			// JSON lookups that fail, such as a reply without collectionContents or an entry
			// without ref, end up here.
			Logger.logError(logTag, "Error reading XML", e);
			throw new ServiceException(this, e.getLocalizedMessage());
		}
		return albums;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The picker's view id and the preference it writes are passed as matching arrays.
		addFolderPicker(R.id.sugarsync_folders, new int[]{R.id.sugarsync_folders}, new int[]{R.string.sugarsync_album});
	}
}

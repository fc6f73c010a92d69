/*
 * Backs SmugMug's settings screen. It writes a default caption and hidden flag on first use, names
 * the preference ids for the chosen album and its path, and wires a folder picker. loadAlbums
 * queries the album list with the stored access token and secret and returns album ids mapped to
 * titles. It gathers every error it meets into one ServiceException.
 */
package com.elnolia.uploader.services.smugmug;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.OAuthConsumer;
import oauth.signpost.exception.OAuthException;
import oauth.signpost.signature.HmacSha1MessageSigner;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.services.ServiceException;
import com.elnolia.uploader.services.ServicePreferences;
import com.elnolia.uploader.util.Logger;
import com.elnolia.uploader.util.OAuthUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmugmugPreferences extends ServicePreferences {
	@Override
	protected int getPreferencesXml() {
		return R.xml.preferences_smugmug;
	}

	@Override
	protected void initDefaults() {
		// Defaults are written only when no caption is stored, so the hidden flag is set together
		// with the caption on first run and is not overwritten here later.
		if (!preferences.contains(getKey(R.string.smugmug_caption))) {
			final SharedPreferences.Editor editor = preferences.edit();
			editor.putString(getKey(R.string.smugmug_caption), "Uploaded by <a href=\"http://app-home.example\">Auto Uploader</a>");
			editor.putBoolean(getKey(R.string.smugmug_hidden), false);
			editor.commit();
		}
	}

	@Override
	protected int[] getAlbumIds() {
		return new int[]{R.string.smugmug_album};
	}

	@Override
	protected int[] getAlbumPathIds() {
		return new int[]{R.string.smugmug_album_path};
	}

	/**
	 * The request is made only when parameters has no second entry or that entry is null; any
	 * other call returns an empty map without contacting the service.
	 */
	@Override
	protected Map loadAlbums(Activity context, Object... parameters) throws ServiceException {
		String response = null;
		StringBuilder errors = new StringBuilder();
		Map resultMap = new HashMap();

		if (parameters == null || parameters.length <= 1 || parameters[1] == null) {
			errors.setLength(0);
			String token = getPref(R.string.smugmug_token);
			String secret = getPref(R.string.smugmug_secret);
			Bundle params = new Bundle();
			params.putString("method", "smugmug.albums.get");
			OAuthConsumer consumer = new CommonsHttpOAuthConsumer(getKey(R.string.smugmug_api_key), getKey(R.string.smugmug_secret_key));
			consumer.setMessageSigner(new HmacSha1MessageSigner());
			// Uses the access token and secret stored at sign-in, together with the app's key
			// pair, to sign the request.
			consumer.setTokenWithSecret(token, secret);
			try {
				response = OAuthUtil.signedGet(getKey(R.string.smugmug_api_url), null, OAuthUtil.addOAuthParams(params, getKey(R.string.smugmug_api_key), token), consumer);
			} catch (IOException e) {
				Logger.logError(logTag, "Error retrieving albums", e);
				errors.append(formatString(R.string.album_update_error_critical, e.toString()));
			} catch (OAuthException e) {
				Logger.logError(logTag, "Error signing request", e);
				errors.append(formatString(R.string.album_update_error_critical, e.toString()));
			}
			if (response != null) {
				try {
					JSONObject json = new JSONObject(response);
					// Each album becomes id to Title; for example {"id":"123","Title":"Trips"} is
					// stored as "123" to "Trips", and a repeated id keeps the last title.
					if ("ok".equalsIgnoreCase(json.getString("stat"))) {
						JSONArray array = json.getJSONArray("Albums");
						for(int i=0; i<array.length(); i++){
							resultMap.put(array.getJSONObject(i).getString("id"), array.getJSONObject(i).getString("Title"));
						}
					} else {
						errors.append(formatString(R.string.album_update_error, json.getString("message")));
					}
				} catch (JSONException e) {
					// If the body cannot be parsed, the raw response is put into the error text.
					errors.append(formatString(R.string.album_update_error_critical, response));
				}
			}
			// Network, signing and API errors all end here. When response is null no parsing is
			// attempted, so only the network or signing error is thrown.
			if (errors.length()>0) {
				throw new ServiceException(this, errors.toString());
			}
		}
		
		return resultMap;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Binds the picker view to the album preference.
		addFolderPicker(R.id.smugmug_folders, new int[]{R.id.smugmug_folders}, new int[]{R.string.smugmug_album});
	}
}

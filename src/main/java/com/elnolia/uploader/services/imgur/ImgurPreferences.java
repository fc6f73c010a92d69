/*
 * Supplies the settings screen for the upload service: the preference XML, first-run defaults, the
 * keys that hold the chosen album and its path, and the album list for the folder picker.
 * loadAlbums first refreshes the stored access token through CredentialTokens, then requests the
 * account's albums with a bearer header and maps each album id to its title. Failures in the token
 * refresh, the HTTP call or the JSON reply are gathered into a ServiceException rather than
 * returned as data.
 */
package com.elnolia.uploader.services.imgur;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.SparseArray;

import org.apache.http.client.ClientProtocolException;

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

public class ImgurPreferences extends ServicePreferences {
	@Override
	protected int getPreferencesXml() {
		return R.xml.preferences_imgur;
	}

	@Override
	protected void initDefaults() {
		// Defaults are written only when the description key is absent, so values a user has
		// already saved are never overwritten; the empty album string means no album is chosen,
		// and buildExtras in the uploader then sends no album part.
		if (!this.preferences.contains(this.getKey(R.string.imgur_description))) {
			SharedPreferences.Editor editor = this.preferences.edit();
			editor.putString(this.getKey(R.string.imgur_description), "Uploaded by Auto Uploader (http://app.example)");
			editor.putString(this.getKey(R.string.imgur_album), "");
			editor.commit();
		}
	}
	
	@Override
	protected int[] getAlbumIds() {
		return new int[] {R.string.imgur_album};
	}
	
	@Override
	protected int[] getAlbumPathIds() {
		return new int[] {R.string.imgur_album_path};
	}

	/**
	 * The fetch runs only when parameters has at most one item or its second item is null; any
	 * other call returns an empty map without making a request.
	 */
	@Override
	protected Map<String, String> loadAlbums(Activity activity, Object... parameters) throws ServiceException {
		HashMap<String, String> result = new HashMap<String, String>();
		if ((parameters == null) || (parameters.length <= 1) || (parameters[1] == null)) {
			// forceRefresh is false here, whereas the uploader passes true on its retry; the
			// resource ids name the client credentials, the token URL and the preference keys for
			// the expiry, refresh token and access token.
			SparseArray<?> rc = CredentialTokens.refreshToken(this.getContext(), this.preferences,
					this.uuid, false,
					R.string.imgur_client_id, R.string.imgur_client_secret,
					R.string.imgur_auth_token_url,
					R.string.imgur_auth_access_token_expires,
					R.string.imgur_auth_refresh_token,
					R.string.imgur_auth_access_token);
			// Index 1 holds an error message; "I" at index 2 marks a network failure
			if (rc.get(1) != null) {
				if ("I".equals(rc.get(2))) {
					throw new ServiceException(this, this.getKey(R.string.uploading_notif_error_network));
				}
				throw new ServiceException(this, (String)rc.get(1));
			}
	
			StringBuilder errors = new StringBuilder();
			Bundle headers = new Bundle();
			// The token is read after the refresh above, so the header carries whatever token the
			// refresh stored.
			headers.putString("Authorization", "Bearer " + this.getPref(R.string.imgur_auth_access_token));
			try {
		        // The album URL is filled in with the account name saved under imgur_nickname when
		        // authorization finished.
		        String r = OAuthUtil.getRequest(
		        		this.formatString(
		        				R.string.imgur_album_url,
		        				this.getPref(R.string.imgur_nickname)),
                				headers, null, true);
		        Logger.logDebug(logTag, r);
				JSONObject json = null;
				try {
					json = new JSONObject(r);
				}
				catch (JSONException ex) {
					// A body that cannot be parsed as JSON is reported with the raw response text
					// inside the critical error message.
					throw new ServiceException(this, this.formatString(R.string.album_update_error_critical, r));
				}

				// On success each entry in data adds id → title, so if an id appears twice the
				// later title wins; otherwise the service's own error text is collected.
				if (json.getBoolean("success")) {
					JSONArray albums = json.getJSONArray("data");
					for (int i = 0; i < albums.length(); i++) {
						result.put(albums.getJSONObject(i).getString("id"), albums.getJSONObject(i).getString("title"));
					}
				}
				else {
					errors.append(json.getJSONObject("data").getString("error"));
				}
			} catch (JSONException e) {
				// Errors are gathered in one buffer and thrown once below; protocol and URL
				// failures use the critical message, while JSON and other I/O failures use the
				// ordinary one.
				errors.append(this.formatString(R.string.album_update_error, e.getLocalizedMessage()));
			} catch (ClientProtocolException e) {
				errors.append(this.formatString(R.string.album_update_error_critical, e.getLocalizedMessage()));
			} catch (MalformedURLException e) {
				errors.append(this.formatString(R.string.album_update_error_critical, e.getLocalizedMessage()));
			} catch (IOException e) {
				errors.append(this.formatString(R.string.album_update_error, e.getLocalizedMessage()));
			}

			if (errors.length() > 0) {
				throw new ServiceException(this, errors.toString());
			}
		}
		return result;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Registers the folder picker with its view id and the description key, plus the album key
		// that getAlbumIds also returns.
		this.addFolderPicker(R.id.imgur_folders,
				new int[] {R.id.imgur_folders, R.string.imgur_description},
				new int[] {R.string.imgur_album});
	}
}

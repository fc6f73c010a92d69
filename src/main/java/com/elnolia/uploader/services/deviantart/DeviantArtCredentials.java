/*
 * Checks whether a stored deviantART access token still works and asks for a refresh when it does
 * not. The account's credential prefix is read from the "<uuid>.credential" preference and joined
 * with the token and expiry preference names. Errors come back in a SparseArray: key 1 holds the
 * message and key 2 holds the kind, with "I" for network failures. When key 1 is unset, no error
 * was found.
 */
package com.elnolia.uploader.services.deviantart;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.SparseArray;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.services.CredentialTokens;
import com.elnolia.uploader.util.Logger;
import com.elnolia.uploader.util.OAuthUtil;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviantArtCredentials {
	private static final String TAG = DeviantArtCredentials.class.getName();
	
	public static SparseArray<String> checkCredential(Context context, SharedPreferences prefs, String uuid, boolean force) {
		SparseArray<String> result = new SparseArray<String>();
		String credential = prefs.getString(uuid + ".credential", null);
		
		// Error getting the credential key
		if (credential == null) {
			Logger.logError(TAG, "Preference \"" + uuid + ".credential does not exist.");
			result.put(1, "Error looking for credential.");
			result.put(2, "C");
		} else {
			// Start the check, need to check if there is a saved token and if it needs to be refreshed
			String deviantArtToken = credential + "." + context.getString(R.string.deviantart_token);
			String deviantArtTokenExpires = credential + "." + context.getString(R.string.deviantart_token_expires);
			// The token is tested only when forced or when the stored expiry is not in the future.
			// That expiry is already set a minute early. A missing expiry reads as 0, so it always
			// triggers the test.
			if (force || prefs.getLong(deviantArtTokenExpires, 0L) <= System.currentTimeMillis()) {
				Bundle params = new Bundle();
				// An unset token is sent as an empty string and left for the server to reject.
				params.putString("access_token", prefs.getString(deviantArtToken, ""));
				String rsp = null;
				try {
					rsp = OAuthUtil.getRequest(context.getString(R.string.deviantart_placebo_url), null, params, false);
				} catch (IOException e) {
					Logger.logError(TAG, "Erro checking token", e);
					result.put(1, e.getMessage());
					// I marks a network error
					result.put(2, "I");
					return result;
				}
				JSONObject data;
				try {
					data = new JSONObject(rsp);
				} catch (JSONException e) {
					Logger.logError(TAG, "Error in JSON checking token", e);
					result.put(1, rsp);
					result.put(2, "C");
					return result;
				}
				// A status other than "success", including a reply without a status, counts as a
				// rejected token. CredentialTokens.refreshToken is then asked to renew it with the
				// deviantART client, endpoint and preference ids, and its result replaces this
				// one.
				if (!"success".equals(data.optString("status"))) {
					result = CredentialTokens.refreshToken(context, prefs, uuid, force, R.string.deviantart_client_id,
							R.string.deviantart_client_secret, R.string.deviantart_token_url, R.string.deviantart_token_expires,
							R.string.deviantart_refresh, R.string.deviantart_token);
				}
			}
		}
		
		return result;
	}
}

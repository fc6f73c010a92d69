/*
 * Keeps the stored OneDrive access token current before API calls. It finds the account's
 * credential id in SharedPreferences, then uses the refresh-token grant when the stored expiry has
 * passed or a refresh is forced. It writes the new access token, refresh token and expiry back
 * under key names built from that credential id. SkydrivePreferences and SkydriveUploader both
 * call it first and look only at the returned SparseArray. The array is empty on success,
 * including when no refresh was needed, and holds a message and an error category on failure.
 */
package com.elnolia.uploader.services.skydrive;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.SparseArray;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.util.Logger;
import com.elnolia.uploader.util.OAuthUtil;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class SkydriveTokenRefresher {

	private static final String TAG = SkydriveTokenRefresher.class.getName();

	// Key 1 holds the error message and is absent on success
    // Key 2 holds "C" for critical errors, "I" for network errors
	public static SparseArray<String> refreshAccessToken(Context ctx,
                                                         SharedPreferences preferences, String pref, boolean forceRefresh) {
        SparseArray<String> result = new SparseArray<String>();

        // Keys are two-level. For pref "abc", the credential id is read from "abc.credential", and
        // the token fields are then stored under that id, a dot and each resource string.
        String cred = preferences.getString(pref + ".credential", null);
        if (cred == null) {
            Logger.logError(TAG, "Preference \"" + pref + ".credential does not exist.");
            result.put(1, "Error looking for credential.");
            result.put(2, "C");
            return result;
        }

        // Refresh when forced or when the access token has expired
		long tokenExpires = preferences.getLong(cred + "." + ctx.getString(R.string.skydrive_token_expires), 0);
		if (forceRefresh || tokenExpires <= System.currentTimeMillis()) {
            Bundle parameters = new Bundle();

            parameters.putString("client_id", ctx.getString(R.string.skydrive_client_id));
            parameters.putString("redirect_uri", "http://uploader.example/oauth");
            parameters.putString("client_secret",ctx.getString(R.string.skydrive_client_secret));
            // A missing refresh token is sent as an empty string; the service's error reply is
            // then handled as a critical error below.
            parameters.putString("refresh_token", preferences.getString(cred + "." + ctx.getString(R.string.skydrive_refresh), ""));
            parameters.putString("grant_type", "refresh_token");

			// Get access token
			String response;
			try {
				response = OAuthUtil.getRequest("https://login.live.com/oauth20_token.srf", null, parameters, true);
                // Tokens are masked before logging
                Logger.logVerbose(TAG, "response refresh token: " + String.valueOf(response)
                        .replaceAll("\"(\\w*token)\"\\s*:\\s*\"[^\"]*\"", "\"$1\":\"***\""));
            } catch (IOException e) {
                Logger.logError(TAG,"Error refreshing token", e);
                result.put(1, e.getMessage());
                // I/O failures are tagged "I" so callers show a generic network message instead of
                // the raw exception text.
                result.put(2, "I");
                return result;
            }

            // Check response
            JSONObject json;
            try {
                json = new JSONObject(response);
            } catch (JSONException e) {
                // A body that is not JSON is returned as the message itself.
                result.put(1, response);
                result.put(2, "C");
                return result;
            }
            try {
                if (json.has("error")) {
                    String message;
                    try {
                        // Falls back to the raw response when the error has no description.
                        message = json.getString("error_description");
                    } catch (JSONException e) {
                        message = response;
                    }
                    result.put(1, message);
                    result.put(2, "C");
                    return result;
                }

                String accessToken;
                String refreshToken;
                int accessExpires;

                accessToken = json.getString("access_token");
                refreshToken = json.getString("refresh_token");
                // All three fields are read before the editor is opened, so if any is missing
                // nothing is written and the old tokens stay in place.
                accessExpires = json.getInt("expires_in");

                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(cred + "." + ctx.getString(R.string.skydrive_token), accessToken);
                editor.putString(cred + "." + ctx.getString(R.string.skydrive_refresh), refreshToken);
                // Same 60-second margin as at first sign-in: expires_in 3600 stores now +
                // 3,540,000 ms.
                editor.putLong(cred + "." + ctx.getString(R.string.skydrive_token_expires), System.currentTimeMillis() + (accessExpires - 60) * 1000);
                // commit() writes synchronously, so the caller can read the new token straight
                // from preferences after this returns.
                editor.commit();
            } catch (JSONException e) {
                Logger.logError(TAG,"Error refreshing token", e);
                result.put(1, e.getLocalizedMessage());
                result.put(2, "C");
                return result;
            }
        }

        // Empty when the token was still valid or was refreshed and saved.
        return result;
	}

}

/*
 * Wraps two PhotoShelter HTTP calls. login trades the app's API key, email and password for a
 * session token, and isTokenValid asks the server whether a token is still accepted. login never
 * throws. It returns a SparseArray that holds the token under the R.string.photoshelter_user_token
 * key on success, or a message under key 1 and a code under key 2 on failure, so callers test key
 * 2 first. isTokenValid instead passes network and JSON errors up to its caller.
 */
package com.elnolia.uploader.services.photoshelter;

import android.content.Context;
import android.os.Bundle;
import android.util.SparseArray;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.util.Logger;
import com.elnolia.uploader.util.OAuthUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoShelterApi {

	private static final String TAG = PhotoShelterApi.class.getName();

	public static SparseArray<String> login(final Context context, final String email, final String password) {
		final SparseArray<String> result = new SparseArray<String>();
		final Bundle parameters = new Bundle();
		parameters.putString( "api_key", context.getString( R.string.photoshelter_api_key));
		parameters.putString( "email", email);
		parameters.putString( "password", password);
		parameters.putString( "mode", "token");
		final JSONObject response;
		try {
			// An IOException from this request yields code "I"; a body that is not JSON yields
			// code "C".
			final String responseStr = OAuthUtil.getRequest( context.getString( R.string.photoshelter_url_token), null, parameters, false);
			Logger.logVerbose( TAG, "token response received");
			response = new JSONObject( responseStr);
		} catch (final IOException e) {
			Logger.logError( TAG, "Error calling server", e);
			return withError( result, e.getMessage(), "I");
		} catch (final JSONException e) {
			Logger.logError( TAG, "Error reading JSON", e);
			return withError( result, e.getMessage(), "C");
		}
		// A status other than "ok" returns the server's error message. A missing "data", "token"
		// or "error" field throws JSONException, which also ends as code "C".
		try {
			if ("ok".equals( response.get( "status"))) {
				result.put( R.string.photoshelter_user_token, response.getJSONObject( "data").getString( "token"));
			} else {
				return withError( result, response.getJSONObject( "error").getString( "message"), "C");
			}
		} catch (final JSONException e) {
			Logger.logError( TAG, "Error reading JSON", e);
			return withError( result, e.getMessage(), "C");
		}
		return result;
	}

	// stores the error message under key 1 and the error code under key 2
	private static SparseArray<String> withError(final SparseArray<String> result, final String message, final String error) {
		result.put( 1, message);
		result.put( 2, error);
		return result;
	}

	public static boolean isTokenValid(final Context context, final String token) throws IOException, JSONException {
		final Bundle parameters = new Bundle();
		parameters.putString( "api_key", context.getString( R.string.photoshelter_api_key));
		parameters.putString( "auth_token", token);
		Logger.logVerbose( TAG, "checking idle");
		// Unlike login, this uses a fixed URL and not a string resource.
		final JSONObject response = new JSONObject( OAuthUtil.getRequest( "https://www.photoshelter.com/psapi/v3/mem/idle", null, parameters, false));
		Logger.logVerbose( TAG, "idle response=" + response);
		// The empty default makes a missing status count as invalid instead of throwing, and the
		// match ignores case, which login's check does not.
		return ("ok".equalsIgnoreCase( response.optString( "status", "")));
	}

}

/*
 * Runs the Google OAuth authorization-code flow for Drive inside a WebView activity.
 * startAuthorization opens the consent page, asking for Drive file, Drive metadata and profile
 * scopes with a redirect to localhost. shouldOverrideUrl catches that redirect, pulls out the code
 * and passes it to an AuthenticateTask, which calls authenticate. authenticate posts the code to
 * the token endpoint and uses the returned access token to fetch the user id and name. It returns
 * the tokens, expiry and names as preferences to store, or sets an error message.
 */
package com.elnolia.uploader.services.drive;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.webkit.WebView;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.services.AuthenticateTask;
import com.elnolia.uploader.services.AuthResult;
import com.elnolia.uploader.services.OAuthActivity;
import com.elnolia.uploader.util.Logger;
import com.elnolia.uploader.util.OAuthUtil;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class DriveAuthenticate extends OAuthActivity {

	@Override
	public String getServiceName() {
		return "Drive";
	}

	@Override
	public String getUploaderClassName() {
		return DriveUploader.class.getName();
	}

	@Override
	protected boolean shouldOverrideUrl(WebView view, String url) {
		// Redirects to localhost are always consumed, even when they hold neither a code nor an
		// error. Other URLs are handled by the parent class.
		boolean result = true;
		if (url.startsWith("http://localhost")) {
			if (url.contains("code=")) {
				view.setVisibility(View.INVISIBLE);
				// Only the text after "code=", up to the next parameter, is passed on, so
				// buildAuthResult reads values[0] as the code itself.
				String temp = url.substring(url.indexOf("code=") + "code=".length()).split("&")[0];
				new AuthenticateTask(this).execute(temp);
			} else if (url.contains("error=")){
				// An error redirect ends the activity and shows the whole URL as the message.
				finishWithError(null, formatString(R.string.authorize_error_msg, url), 1);
			}
		} else {
			result = super.shouldOverrideUrl(view, url);
		}
		return result;
	}

	@Override
	protected void startAuthorization(Bundle extras) {
		// The consent page is opened only when no extras were passed.
		if (extras == null) {
			loadUrl(getString(R.string.google_auth_url) + "?client_id=" + getString(R.string.google_client_id)
					+ "&redirect_uri=http://localhost&scope=https://www.googleapis.com/auth/drive.file+https://www.googleapis.com/auth/drive.readonly.metadata+https://www.googleapis.com/auth/userinfo.profile&response_type=code");
		}
	}

	@Override
	protected AuthResult authenticate(String... values) {
		AuthResult result = new AuthResult(this);
		
		Bundle params = new Bundle();
		// values[0] is already the bare code that shouldOverrideUrl cut out of the redirect.
		params.putString("code", values[0]);
		params.putString("client_id", getString(R.string.google_client_id));
		params.putString("client_secret", getString(R.string.google_client_secret));
		params.putString("redirect_uri", "http://localhost");
		params.putString("grant_type", "authorization_code");
		String response = null;
		try {
			// The code is exchanged by posting these parameters. A malformed URL shows its
			// message, and other I/O failures show the retry message.
			response = OAuthUtil.postBundle(getString(R.string.google_auth_token_url), null, null, params);
		} catch (MalformedURLException e) {
			Logger.logError(logTag, "Error retrieving token", e);
			result.errorMessage = formatString(R.string.authorize_error_msg, e.getMessage());
			result.finished = true;
			return result;
		} catch (IOException e) {
			Logger.logError(logTag, "Error retrieving token", e);
			result.errorMessage = formatString(R.string.authorize_error_try);
			result.finished = true;
			return result;
		}
		
		JSONObject data;
		try {
			data = new JSONObject(response);
		} catch (JSONException e) {
			Logger.logVerbose(logTag, response);
			Logger.logError(logTag, "Error in JSON", e);
			result.errorMessage = formatString(R.string.authorize_error_msg, response);
			result.finished = true;
			return result;
		}
		try {
			// Only a reply that holds a refresh_token is accepted. A reply with an error shows
			// that error code, and anything else shows every value it contains, one per line.
			if (data.has("refresh_token")) {
				// Values required to get the user name
				String token = data.getString("access_token");
				String refresh = data.getString("refresh_token");
				int expires = data.getInt("expires_in");
				
				Bundle qBundle = new Bundle();
				qBundle.putString("alt", "json");
				Bundle headers = new Bundle();
				headers.putString("Authorization", "Bearer " + token);
				// The access token goes in a Bearer Authorization header, and alt=json is added as
				// a query parameter. A network or JSON failure here, or a missing id, is caught
				// below and its message is shown.
				response = OAuthUtil.getRequest(getString(R.string.google_userdata_url), headers, qBundle, true);
				data = new JSONObject(response);
				String userId = data.getString("id");
				String username = "";
				if (data.has("name"))
					username = data.getString("name");
				// NO VALID DATA!?? Start again...
				if (userId == null) {
					result.errorMessage = formatString(R.string.authorize_error_try);
				} else {
					SparseArray<Object> needsPrefs = new SparseArray<Object>();
					needsPrefs.put(R.string.drive_auth_access_token, token);
					needsPrefs.put(R.string.drive_auth_refresh_token, refresh);
					// For example, expires_in 3600 gives now + 3,600,000 ms. Unlike the deviantART
					// flow, no minute is taken off.
					needsPrefs.put(R.string.drive_auth_access_token_expires, System.currentTimeMillis()
							+ expires * 1000);
					// The id is stored as the username preference. The display name goes to
					// nickname and is the value passed to buildResult.
					needsPrefs.put(R.string.drive_username, userId);
					needsPrefs.put(R.string.drive_nickname, username);
					
					result = buildResult(needsPrefs, R.string.drive_username, username);
				}
			} else if (data.has("error")) {
				Logger.logVerbose(logTag, data.toString());
				result.errorMessage = formatString(R.string.authorize_error_msg, data.getString("error"));
			} else {
				// The response may hold an access token, so it is not logged
				Logger.logVerbose(logTag, "Token response without refresh_token");
				StringBuilder temp = new StringBuilder();
				Iterator<String> it = data.keys();
				while (it.hasNext()) {
					temp.append(data.get(it.next())).append('\n');
				}
				result.errorMessage = formatString(R.string.authorize_error_msg, temp.toString());
			}
		} catch (Exception e) {
			Logger.logError(logTag, "Error reading user info", e);
			result.errorMessage = formatString(R.string.authorize_error_msg, e.getMessage());
		}
		
		// Every path that reaches this line, whether it succeeded or failed, marks the result
		// finished.
		result.finished = true;
		return result;
	}
}

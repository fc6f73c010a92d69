/*
 * Runs the deviantART OAuth authorization-code flow inside a WebView activity. startAuthorization
 * opens the authorize page with the client id and a fixed redirect address. shouldOverrideUrl
 * catches the redirect back to that address, hides the view and passes the full URL to an
 * AuthenticateTask, which then calls authenticate. authenticate trades the code for access and
 * refresh tokens and uses the access token to fetch the user name. It returns an AuthResult that
 * carries the values to store as preferences, or an error result built through buildResult.
 */
package com.elnolia.uploader.services.deviantart;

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
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviantArtAuthenticate extends OAuthActivity {
	
	@Override
	public String getServiceName() {
		return "deviantART";
	}

	@Override
	public String getUploaderClassName() {
		return DeviantArtUploader.class.getName();
	}

	@Override
	protected boolean shouldOverrideUrl(WebView view, String url) {
		// Only the redirect address is intercepted. Returning true keeps the WebView from loading
		// it, while false lets every other page load normally.
		if (url.startsWith("http://photo-sync.example/oauth")) {
			view.setVisibility(View.INVISIBLE);
			new AuthenticateTask(this).execute(url);
			return true;
		}
		return false;
	}

	@Override
	protected void startAuthorization(Bundle extras) {
		// The authorize page is loaded only when no extras were passed. When extras are present,
		// this method loads nothing.
		if (extras == null) {
			loadUrl(getString(R.string.deviantart_authorize_url) + "?client_id=" + getString(R.string.deviantart_client_id)
					+ "&redirect_uri=http://photo-sync.example/oauth&response_type=code");
		}
	}

	@Override
	protected AuthResult authenticate(String... values) {
		AuthResult result = new AuthResult(this);
		// values is expected to hold exactly one string, the full redirect URL. Any other count
		// skips all the work and returns the untouched AuthResult.
		if (values.length == 1) {
			// A redirect such as "...?code=abc&x=1" takes this branch and sends the code "abc". A
			// URL without "code=" goes to the else branch, which reports the error.
			if (values[0].indexOf("code=") != -1) {
				Bundle params = new Bundle();
				params.putString("client_id", getString(R.string.deviantart_client_id));
				params.putString("client_secret", getString(R.string.deviantart_client_secret));
				// Everything after the first "code=", up to the next parameter, is taken as the code.
				params.putString("code", values[0].substring(values[0].indexOf("code=") + "code=".length()).split("&")[0]);
				params.putString("grant_type", "authorization_code");
				params.putString("redirect_uri", "http://photo-sync.example/oauth");
				
				String response = null;
				try {
					// A malformed URL reports its own message. Any other I/O failure reports the
					// generic retry message instead.
					response = OAuthUtil.getRequest(getString(R.string.deviantart_token_url), null, params, false);
				} catch (MalformedURLException e) {
					result = buildResult(result, true, false, 0, R.string.authorize_error_msg, e.getMessage());
					return result;
				} catch (IOException e) {
					result = buildResult(result, true, false, 0, R.string.authorize_error_try);
					return result;
				}
				JSONObject data;
				try {
					data = new JSONObject(response);
				} catch (JSONException e) {
					Logger.logDebug(logTag, response);
					result = buildResult(result, true, false, 0, R.string.authorize_error_msg, response);
					return result;
				}
				// A reply with an error key means the server refused the code. Its
				// error_description is shown, or the raw reply if that field cannot be read.
				if (data.has("error")) {
					try {
						result.errorMessage = formatString(R.string.authorize_error_msg, data.get("error_description"));
					} catch (JSONException e) {
						result.errorMessage = formatString(R.string.authorize_error_msg, response);
					}
					result.finished = true;
				} else {
					String token = null, refresh = null;
					long expires = -1L;
					try {
						token = data.getString("access_token");
						refresh = data.getString("refresh_token");
						// All three fields are required. getString and getInt throw when any of
						// them is missing, and that ends the flow with an error result.
						expires = data.getInt("expires_in");
					} catch (JSONException ex) {
						result = buildResult(result, true, false, 0, R.string.authorize_error_msg, ex.getMessage());
						return result;
					}
					// The same Bundle is reused here. Clearing it drops the client secret and the
					// code, so only the access token is sent to the user endpoint.
					params.clear();
					params.putString("access_token", token);
					try {
						response = OAuthUtil.getRequest(getString(R.string.deviantart_user_url), null, params, false);
					} catch (IOException e) {
						result.errorMessage = formatString(R.string.authorize_error_msg, e.getMessage());
						result = buildResult(result, true, false, 0, R.string.authorize_error_msg, e.getMessage());
						return result;
					}
					try {
						data = new JSONObject(response);
					} catch (JSONException e) {
						result = buildResult(result, true, false, 0, R.string.authorize_error_msg, response);
						return result;
					}
					String username = null;
					try {
						username = data.getString("username");
					} catch (JSONException e) {
						result = buildResult(result, true, false, 0, R.string.authorize_error_msg, e.getMessage());
						return result;
					}
					// An empty user name is treated as a failure with no extra detail.
					if (username == null || username.length() == 0) {
						result = buildResult(result, true, false, 0, R.string.authorize_error_msg);
					} else {
						// The SparseArray keys are the string resource ids of the preference
						// names. For example, with expires_in 3600 the stored expiry is now +
						// (3600 - 60) * 1000 = now + 3,540,000 ms.
						SparseArray<Object> needsPrefs = new SparseArray<Object>();
						needsPrefs.put(R.string.deviantart_username, username);
						needsPrefs.put(R.string.deviantart_token, token);
						// expires is in seconds, we want the token to expire a minute early
						//  and compare it to System.currentTimeMillis()
						needsPrefs.put(R.string.deviantart_token_expires, System.currentTimeMillis()
								+ ((expires - 60L) * 1000L));
						needsPrefs.put(R.string.deviantart_refresh, refresh);
						
						result = buildResult(needsPrefs, R.string.deviantart_username, username);
					}
				}
			} else {
				// No code in the redirect: report the error_description or the whole query
				String query = values[0].substring(values[0].indexOf('?') + 1);
				try {
					// The error_description parameter is shown URL-decoded, so
					// "error=x&error_description=User+denied" gives "User denied". Without that
					// parameter, the whole decoded query is shown.
					for (String param : query.split("&")) {
						if (param.startsWith("error_description")) {
							return buildResult(result, true, false, 0, R.string.authorize_error_msg,
									URLDecoder.decode(param.substring("error_description=".length()), "UTF-8"));
						}
					}
					return buildResult(result, true, false, 0, R.string.authorize_error_msg,
							URLDecoder.decode(query, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					// If decoding fails, the query is shown as it was received.
					result = buildResult(result, true, false, 0, R.string.authorize_error_msg, query);
				}
			}
		}
		return result;
	}
}

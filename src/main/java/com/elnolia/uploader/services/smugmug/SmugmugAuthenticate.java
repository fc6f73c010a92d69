/*
 * Runs SmugMug's OAuth sign-in inside the activity's web view. startAuthorization launches an
 * AuthenticateTask with no token, so authenticate fetches a request token and secret, keeps them
 * in fields and sets step 1. onAuthStep then opens the authorize page for that token. When the web
 * view reaches the callback URL, shouldOverrideUrl runs the task again with the stored request
 * token. authenticate then trades it for an access token, reads the user's albums to pick a
 * default, and returns the account data, so the request secret must survive from the first call to
 * the second.
 */
package com.elnolia.uploader.services.smugmug;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.OAuthConsumer;
import oauth.signpost.exception.OAuthException;
import oauth.signpost.signature.HmacSha1MessageSigner;

import android.os.Bundle;
import android.util.SparseArray;
import android.webkit.WebView;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.services.AuthResult;
import com.elnolia.uploader.services.AuthenticateTask;
import com.elnolia.uploader.services.OAuthActivity;
import com.elnolia.uploader.util.Logger;
import com.elnolia.uploader.util.OAuthUtil;

import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmugmugAuthenticate extends OAuthActivity {
	/**
	 * Set by the request-token call and read back when the callback starts the access-token call;
	 * they are fields so they persist between the two task runs.
	 */
	private String requestToken;
	private String tokenSecret;

	/**
	 * An absent or empty token argument selects the request-token leg; otherwise token[0] is the
	 * request token to exchange. Each failure returns early with an error result from buildResult
	 * that carries a message resource and, where present, a detail string; IOException uses the
	 * retry message and no detail.
	 */
	@Override
	protected AuthResult authenticate(String... token) {
		AuthResult result = new AuthResult(this);

		Bundle params = OAuthUtil.addOAuthParams(null, getString(R.string.smugmug_api_key), null);
		OAuthConsumer consumer = new CommonsHttpOAuthConsumer(getString(R.string.smugmug_api_key), getString(R.string.smugmug_secret_key));
		// Signpost's HMAC-SHA1 signer; the consumer signs each signedGet below.
		consumer.setMessageSigner(new HmacSha1MessageSigner());
		if (token == null || token.length == 0) {
			params.putString("method", "smugmug.auth.getRequestToken");
			String response;
			try {
				response = OAuthUtil.signedGet(getString(R.string.smugmug_api_url), null, params, consumer);
			} catch (MalformedURLException e) {
				Logger.logError(logTag, "Error retrieving token", e);
				return buildResult(result, true, false, 0, R.string.authorize_error_msg, e.getMessage());
			} catch (IOException e) {
				Logger.logError(logTag, "Error retrieving token", e);
				return buildResult(result, true, false, 0, R.string.authorize_error_try);
			} catch (OAuthException e) {
				Logger.logError(logTag, "Error signing request", e);
				return buildResult(result, true, false, 0, R.string.authorize_error_msg, e.getMessage());
			}
			try {
				JSONObject json = new JSONObject(response);
				if (json.has("stat")) {
					if ("ok".equalsIgnoreCase(json.getString("stat"))) {
						// The reply nests the token as Auth.Token with id and Secret; a missing
						// level throws JSONException, which is caught below and returned as an
						// error result.
						requestToken = json.getJSONObject("Auth").getJSONObject("Token").getString("id");
						tokenSecret = json.getJSONObject("Auth").getJSONObject("Token").getString("Secret");
					} else {
						return buildResult(result, true, false, 0, R.string.authorize_error_msg, json.getString("message"));
					}
				} else {
					// With no stat field at all, the raw response body becomes the error detail.
					return buildResult(result, true, false, 0, R.string.authorize_error_msg, response);
				}
			} catch (JSONException e) {
				return buildResult(result, true, false, 0, R.string.authorize_error_msg, e.getMessage());
			}
			// Step 1 means the user must now authorize in the browser; see onAuthStep.
			result.step = 1;
		} else {
			params.putString("oauth_token", token[0]);
			params.putString("method", "smugmug.auth.getAccessToken");
			// Signs with the request token and the secret saved by the first leg in this same
			// activity instance.
			consumer.setTokenWithSecret(token[0], tokenSecret);
			String response;
			try {
				response = OAuthUtil.signedGet(getString(R.string.smugmug_api_url), null, params, consumer);
			} catch (MalformedURLException e) {
				Logger.logError(logTag, "Error retrieving token", e);
				return buildResult(result, true, false, 0, R.string.authorize_error_msg, e.getMessage());
			} catch (IOException e) {
				Logger.logError(logTag, "Error retrieving token", e);
				return buildResult(result, true, false, 0, R.string.authorize_error_try);
			} catch (OAuthException e) {
				Logger.logError(logTag, "Error signing request", e);
				return buildResult(result, true, false, 0, R.string.authorize_error_msg, e.getMessage());
			}
			try {
				JSONObject json = new JSONObject(response);
				if (json.has("stat")) {
					if ("ok".equalsIgnoreCase(json.getString("stat"))) {
						// The Bundle is reused: it is cleared of the OAuth parameters, refilled
						// for the album query, and later refilled with the account fields.
						params.clear();
						String accessToken = json.getJSONObject("Auth").getJSONObject("Token").getString("id");
						String secret = json.getJSONObject("Auth").getJSONObject("Token").getString("Secret");
						params.putString("method", "smugmug.albums.get");
						consumer.setTokenWithSecret(accessToken, secret);
						try {
							// Fetches the album list with the new access token so that a default
							// album can be returned with the account.
							response = OAuthUtil.signedGet(getString(R.string.smugmug_api_url), null, OAuthUtil.addOAuthParams(params, getString(R.string.smugmug_api_key), accessToken), consumer);
						} catch (IOException e) {
							Logger.logError(logTag, "Error retrieving albums", e);
						} catch (OAuthException e) {
							Logger.logError(logTag, "Error signing request", e);
						}
						params.clear();
						JSONObject albumsJson = new JSONObject(response);
						if ("ok".equalsIgnoreCase(albumsJson.getString("stat"))) {
							JSONArray array = albumsJson.getJSONArray("Albums");
							// The first album in the list becomes the default; an empty list makes
							// getJSONObject(0) throw JSONException, and the whole sign-in returns
							// an error result.
							params.putString("album", array.getJSONObject(0).getString("id"));
						}
						params.putString("id", json.getJSONObject("Auth").getJSONObject("User").getString("id"));
						params.putString("nick", json.getJSONObject("Auth").getJSONObject("User").getString("NickName"));
						params.putString("name", json.getJSONObject("Auth").getJSONObject("User").getString("Name"));
						params.putString("token", json.getJSONObject("Auth").getJSONObject("Token").getString("id"));
						params.putString("secret", json.getJSONObject("Auth").getJSONObject("Token").getString("Secret"));
					} else {
						return buildResult(result, true, false, 0, R.string.authorize_error_msg, json.getString("message"));
					}
				} else {
					return buildResult(result, true, false, 0, R.string.authorize_error_msg, response);
				}
			} catch (JSONException e) {
				return buildResult(result, true, false, 0, R.string.authorize_error_msg, e.getMessage());
			}
			// Results are keyed by string resource ids. The album entry is null when the album
			// query did not report ok, since no "album" key was put.
			SparseArray<String> data = new SparseArray<String>();
			data.put(R.string.smugmug_id, params.getString("id"));
			data.put(R.string.smugmug_nick, params.getString("nick"));
			data.put(R.string.smugmug_name, params.getString("name"));
			data.put(R.string.smugmug_token, params.getString("token"));
			data.put(R.string.smugmug_secret, params.getString("secret"));
			data.put(R.string.smugmug_album, params.getString("album"));
			result = buildResult(data, R.string.smugmug_id, params.getString("name"));
		}

		return result;
	}

	@Override
	protected void startAuthorization(Bundle exInfo) {
		new AuthenticateTask(this).execute();
	}

	@Override
	protected boolean shouldOverrideUrl(WebView view, String url) {
		boolean callbackReceived = false;
		if (url.startsWith("http://app-home.example/oauth")) {
			callbackReceived = true;
			// Passes the request token kept from the first leg, not a value parsed from the
			// callback URL.
			new AuthenticateTask(this).execute(requestToken);
		}
		return callbackReceived;
	}

	@Override
	protected void onAuthStep(int nextStep) {
		if (nextStep == 1) {
			// Asks the user to grant Full access with Add permission for the stored request token.
			this.loadUrl("https://secure.smugmug.com/services/oauth/authorize.mg?oauth_token="+requestToken+"&Access=Full&Permissions=Add");
		}
	}

	@Override
	public String getServiceName() {
		return "SmugMug";
	}

	@Override
	public String getUploaderClassName() {
		return SmugmugUploader.class.getName();
	}
}

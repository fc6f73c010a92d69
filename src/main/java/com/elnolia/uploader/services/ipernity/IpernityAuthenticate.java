/*
 * Runs an OAuth 1.0 sign-in across two AuthenticateTask runs, with oauthBundle as the state they
 * share. startAuthorization calls authenticate with no arguments to get a request token, which is
 * parsed into oauthBundle and reported as step 1. onAuthStep then opens the authorization page for
 * that token. When the page redirects to the callback, shouldOverrideUrl runs authenticate again
 * with the request token. That run exchanges it for an access token, checks it with
 * auth.checkToken, and returns the user's id, names and token pair for storage.
 */
package com.elnolia.uploader.services.ipernity;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.OAuthConsumer;
import oauth.signpost.exception.OAuthException;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.webkit.WebView;

import org.apache.http.client.HttpResponseException;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.services.AuthenticateTask;
import com.elnolia.uploader.services.AuthResult;
import com.elnolia.uploader.services.OAuthActivity;
import com.elnolia.uploader.util.Logger;
import com.elnolia.uploader.util.OAuthUtil;

import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class IpernityAuthenticate extends OAuthActivity {

	/**
	 * parseParams fills this Bundle: after the first run it holds the request token and its
	 * secret, and after the access call those entries are overwritten with the access token and
	 * secret.
	 */
	private Bundle oauthBundle = new Bundle();

	@Override
	protected AuthResult authenticate(String...params) {
		AuthResult result = new AuthResult(this);
		
		// Starts with the callback and is passed to addOAuthParams for each signed request; after
		// the token check it is cleared and reused to hold the user's id, nick and name.
		Bundle parametersOrder = new Bundle();
		parametersOrder.putString("oauth_callback", "http://app.example/oauth");
		// Signs with the app key and secret only; a token is attached in the second branch.
		OAuthConsumer consumer = new CommonsHttpOAuthConsumer(this.getString(R.string.ipernity_api_key), this.getString(R.string.ipernity_secret_key));

		// No verifier yet: fetch a request token first
		if ((params == null) || (params.length == 0)){
			String response = null;
			try {
				response = OAuthUtil.signedGet("https://www.ipernity.com/apps/oauth/request", null, OAuthUtil.addOAuthParams(parametersOrder, this.getString(R.string.ipernity_api_key), null), consumer);
			} catch (MalformedURLException e) {
				Logger.logError(logTag, "Error retrieving token", e);
				// Each failure returns through buildResult with an error; I/O failures use
				// R.string.authorize_error_try with no detail, while the others pass on the
				// exception message.
				return this.buildResult(result, true, false, 0, R.string.authorize_error_msg, e.getMessage());
			} catch (HttpResponseException e) {
				Logger.logError(logTag, "Error retrieving token. Status code=" + e.getStatusCode(), e);
				return this.buildResult(result, true, false, 0, R.string.authorize_error_msg, e.getMessage());
			} catch (IOException e) {
				Logger.logError(logTag, "Error retrieving token", e);
				return this.buildResult(result, true, false, 0, R.string.authorize_error_try);
			} catch (OAuthException e) {
				Logger.logError(logTag, "Error signing request", e);
				return this.buildResult(result, true, false, 0, R.string.authorize_error_msg, e.getMessage());
			}

			// A reply without oauth_token is reported as an error carrying the raw text; otherwise
			// step 1 makes onAuthStep load the authorization page.
			if (!response.contains("oauth_token")) {
				result = this.buildResult(result, true, false, 0, R.string.authorize_error_msg, response);
			}
			else {
				this.parseParams(response, this.oauthBundle);
				result.step = 1;
			}
		}
		else {
			String response = null;
			// params[0] is the request token that shouldOverrideUrl took from oauthBundle, paired
			// with the secret saved by the first run; the same value is passed as the token
			// argument to addOAuthParams.
			consumer.setTokenWithSecret(params[0], this.oauthBundle.getString("oauth_token_secret"));

			try {
				response = OAuthUtil.signedGet("https://www.ipernity.com/apps/oauth/access", null, OAuthUtil.addOAuthParams(parametersOrder, this.getString(R.string.ipernity_api_key), params[0]), consumer);
			} catch (MalformedURLException e) {
				Logger.logError(logTag, "Error retrieving token", e);
				return this.buildResult(result, true, false, 0, R.string.authorize_error_msg, e.getMessage());
			} catch (IOException e) {
				Logger.logError(logTag, "Error retrieving token", e);
				return this.buildResult(result, true, false, 0, R.string.authorize_error_try);
			} catch (OAuthException e) {
				Logger.logError(logTag, "Error signing request", e);
				return this.buildResult(result, true, false, 0, R.string.authorize_error_msg, e.getMessage());
			}

			if (!response.contains("oauth_token")) {
				Logger.logVerbose(logTag, "Error retrieving token: " + response);
				return this.buildResult(result, true, false, 0, R.string.authorize_error_msg, response);
			}

			// The access reply overwrites oauth_token and oauth_token_secret in oauthBundle, and
			// the consumer is given them so the check call is signed with the access token.
			this.parseParams(response, this.oauthBundle);
			consumer.setTokenWithSecret(this.oauthBundle.getString("oauth_token"), this.oauthBundle.getString("oauth_token_secret"));

			response = null;
			try {
				response = OAuthUtil.signedGet("https://api.ipernity.com/api/auth.checkToken", null, OAuthUtil.addOAuthParams(parametersOrder, this.getString(R.string.ipernity_api_key), this.oauthBundle.getString("oauth_token")), consumer);
			} catch (MalformedURLException e) {
				Logger.logError(logTag, "Error retrieving token", e);
				return this.buildResult(result, true, false, 0, R.string.authorize_error_msg, e.getMessage());
			} catch (IOException e) {
				Logger.logError(logTag, "Error retrieving token", e);
				return this.buildResult(result, true, false, 0, R.string.authorize_error_try);
			} catch (OAuthException e) {
				Logger.logError(logTag, "Error signing request", e);
				return this.buildResult(result, true, false, 0, R.string.authorize_error_msg, e.getMessage());
			}

			// The check reply must contain an api object whose status is "ok" in any case;
			// otherwise its code and message are joined as "code-message" in the error. A missing
			// auth.user field raises JSONException, which is reported with its message.
			try {
				JSONObject json = new JSONObject(response);
				if (!json.has("api")) {
					return this.buildResult(result, true, false, 0, R.string.authorize_error_msg, response);
				}
				else if (!"ok".equalsIgnoreCase(json.getJSONObject("api").getString("status"))) {
					return this.buildResult(result, true, false, 0, R.string.authorize_error_msg, json.getJSONObject("api").getString("code") + "-" + json.getJSONObject("api").getString("message"));
				}
				parametersOrder.clear();
				parametersOrder.putString("id", json.getJSONObject("auth").getJSONObject("user").getString("user_id"));
				parametersOrder.putString("nick", json.getJSONObject("auth").getJSONObject("user").getString("username"));
				parametersOrder.putString("name", json.getJSONObject("auth").getJSONObject("user").getString("realname"));
			} catch (JSONException e) {
				return this.buildResult(result, true, false, 0, R.string.authorize_error_msg, e.getMessage());
			}

			// The user id is the key id for buildResult and the real name is the display name.
			SparseArray<Object> data = new SparseArray<Object>();
			data.put(R.string.ipernity_id, parametersOrder.getString("id"));
			data.put(R.string.ipernity_nick, parametersOrder.getString("nick"));
			data.put(R.string.ipernity_name, parametersOrder.getString("name"));
			data.put(R.string.ipernity_token, this.oauthBundle.getString("oauth_token"));
			data.put(R.string.ipernity_secret, this.oauthBundle.getString("oauth_token_secret"));
			result = this.buildResult(data, R.string.ipernity_id, parametersOrder.getString("name"));
		}
		return result;
	}

	@Override
	protected void startAuthorization(Bundle authParameters) {
		// Always starts the request-token branch, since no arguments are passed, whatever
		// authParameters holds.
		new AuthenticateTask(this).execute();
	}
	
	@Override
	protected boolean shouldOverrideUrl(WebView wv, String url) {
		boolean redirect = false;
		// Any URL starting with the callback address ends the page flow; the request token stored
		// in oauthBundle is passed to the second run, not a value read from the URL.
		if (url.startsWith("http://app.example")) {
			wv.setVisibility(View.INVISIBLE);
			new AuthenticateTask(this).execute(this.oauthBundle.getString("oauth_token"));
			redirect = true;
		}
		return redirect;
	}
	
	@Override
	protected void onAuthStep(int authStep) {
		// Step 1: request token obtained, let the user authorize it
		if (authStep == 1) {
			// Opens the authorization page for the request token saved by the first run.
			this.loadUrl("https://www.ipernity.com/apps/oauth/authorize?oauth_token=" + this.oauthBundle.getString("oauth_token") + "&perm_doc=write");
		}
	}

	@Override
	public String getServiceName() {
		return "Ipernity";
	}

	@Override
	public String getUploaderClassName() {
		return IpernityUploader.class.getName();
	}
}

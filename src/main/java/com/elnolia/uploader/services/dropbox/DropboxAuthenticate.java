/*
 * Runs the Dropbox OAuth 1.0 sign-in inside a WebView using the signpost library. Called with no
 * arguments, authenticate fetches a request token and stores its fields in oauthBundle, and
 * onAuthStep then loads the authorize page for that token. When the page redirects to the callback
 * prefix, shouldOverrideUrl hides the view and starts a second AuthenticateTask with the request
 * token. That task trades the request token for an access token and checks it by reading the
 * account info. oauthBundle is the only state carried between the two steps, so both tasks must
 * run on the same activity instance.
 */
package com.elnolia.uploader.services.dropbox;

import oauth.signpost.OAuthConsumer;
import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.exception.OAuthException;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.webkit.WebView;

import org.apache.http.client.HttpResponseException;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.services.OAuthActivity;
import com.elnolia.uploader.services.AuthenticateTask;
import com.elnolia.uploader.services.AuthResult;
import com.elnolia.uploader.util.OAuthUtil;
import com.elnolia.uploader.util.Logger;
import com.elnolia.uploader.util.UploadUtils;

import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class DropboxAuthenticate extends OAuthActivity {
	/**
	 * Holds the parsed oauth_token and oauth_token_secret: after step one they are the request
	 * token pair, after step two the access token pair.
	 */
	private Bundle oauthBundle = new Bundle();
	
	@Override
	public String getServiceName() { return "Dropbox"; }
	@Override
	public String getUploaderClassName() { return DropboxUploader.class.getName(); }
	@Override
	protected void startAuthorization(Bundle conf) { new AuthenticateTask(this).execute(); }
	/**
	 * Returning true keeps the WebView from loading the callback URL itself; any other URL loads
	 * normally.
	 */
	@Override
	protected boolean shouldOverrideUrl(WebView view, String url) {
		boolean overrideUrl = true;
		if(url.startsWith("http://photo-sync.example")){
			view.setVisibility(View.INVISIBLE);
			new AuthenticateTask(this).execute(oauthBundle.getString("oauth_token"));
		}
		else
			overrideUrl = false;
		return overrideUrl;
	}
	
	/**
	 * Step 1 is set by authenticate once a request token has been parsed into oauthBundle.
	 */
	@Override
	protected void onAuthStep(int step) {
		if(step == 1)
			loadUrl(getString(R.string.dropbox_authorize_url, oauthBundle.getString("oauth_token")));
	}
	
	@Override
	protected AuthResult authenticate(String... data) {
		// A new consumer is made on each call, so in step two the token pair has to be restored
		// from oauthBundle.
		AuthResult result = new AuthResult(this);
		OAuthConsumer consumer = new CommonsHttpOAuthConsumer(getString(R.string.dropbox_key), getString(R.string.dropbox_secret));
		
		// An absent or empty argument list marks step one; otherwise data[0] is the request token
		// returned by the authorize page.
		if(data == null || data.length == 0){
			//STEP 1 - request token
			String response;
			try {
				//request token
				response = OAuthUtil.signedPostBody(getString(R.string.dropbox_request_token_url), null, null, UploadUtils.nullString, consumer);
			} catch (MalformedURLException e) {
				Logger.logError(logTag, "Error retrieving token", e);
				return buildResult(result, true, false, 0, R.string.authorize_error_msg, e.getMessage());
			} catch (HttpResponseException e) {
				Logger.logError(logTag, "Error retrieving token. Status code=" + e.getStatusCode(), e);
				return buildResult(result, true, false, 0, R.string.authorize_error_msg, e.getMessage());
			} catch (IOException e) {
				Logger.logError(logTag, "Error retrieving token", e);
				return buildResult(result, true, false, 0, R.string.authorize_error_try);
			}
			// A reply without oauth_token is shown as the error exactly as it came back.
			if(!response.contains("oauth_token"))
				result = buildResult(result, true, false, 0, R.string.authorize_error_msg, response);
			else{
				parseParams(response, oauthBundle);
				result.step = 1; //authorize
			}
		}else{
			//STEP 2 - retrieve access token
			consumer.setTokenWithSecret(data[0], oauthBundle.getString("oauth_token_secret"));
			String response;
			// Signed with the request token and the secret saved in step one.
			try {
				response = OAuthUtil.signedPostBody(getString(R.string.dropbox_access_token_url), null, null, UploadUtils.nullString, consumer);
				if(!response.contains("oauth_token")){
					Logger.logDebug(logTag, "Error retrieving token: " + response);
					// Takes the JSON "error" field when present; a missing field or a body that is
					// not JSON falls back to the whole reply.
					String errorMsg;
					try {
						JSONObject obj = new JSONObject(response);
						errorMsg = obj.optString("error", null);
						if(errorMsg == null)
							errorMsg = response;
					} catch (JSONException e) { errorMsg = response; }
					result = buildResult(result, true, false, 0, R.string.authorize_error_msg, errorMsg);
				}else{
					parseParams(response, oauthBundle);
					// The access token now replaces the request token both in oauthBundle and in
					// the consumer, so the account request below is signed with it.
					consumer.setTokenWithSecret(oauthBundle.getString("oauth_token"), oauthBundle.getString("oauth_token_secret"));
					
					try{
						//request user id to see if token is valid
						response = OAuthUtil.signedGet(getString(R.string.dropbox_user_url), null, OAuthUtil.addOAuthParams(null, getString(R.string.dropbox_key), oauthBundle.getString("oauth_token")), consumer);
						// A reply carrying "error" means the token did not work. Otherwise uid and
						// display_name are required, and a missing one raises JSONException.
						JSONObject obj = new JSONObject(response);
						if(obj.has("error"))
							result = buildResult(result, true, true, 0, R.string.authorize_error_msg, obj.get("error"));
						else{
							// These values, keyed by preference resource ids, include the token
							// and secret that DropboxUploader and DropboxPreferences later read
							// back to sign requests.
							SparseArray<String> settings = new SparseArray<String>();
							settings.put(R.string.dropbox_userid, obj.getString("uid"));
							settings.put(R.string.dropbox_user_token, oauthBundle.getString("oauth_token"));
							settings.put(R.string.dropbox_user_secret, oauthBundle.getString("oauth_token_secret"));
							settings.put(R.string.dropbox_username, obj.getString("display_name"));
							result = buildResult(settings, R.string.dropbox_userid, obj.getString("display_name"));
						}
					} catch (MalformedURLException e) {
						Logger.logError(logTag, "Error retrieving user info", e);
						result = buildResult(result, true, false, 0, R.string.authorize_error_msg, e.getMessage());
					} catch (IOException e) {
						Logger.logError(logTag, "Error retrieving user info", e);
						result = buildResult(result, true, false, 0, R.string.authorize_error_try);
					} catch (OAuthException e) {
						Logger.logError(logTag, "Error signing request", e);
						result = buildResult(result, true, false, 0, R.string.authorize_error_msg, e.getMessage());
					} catch (JSONException e) { result = buildResult(result, false, true, 0, R.string.authorize_error_msg, e.getMessage()); }
				}
			} catch (MalformedURLException e) {
				Logger.logError(logTag, "Error retrieving token", e);
				result = buildResult(result, true, false, 0, R.string.authorize_error_msg, e.getMessage());
			} catch (IOException e) {
				Logger.logError(logTag, "Error retrieving token", e);
				result = buildResult(result, true, false, 0, R.string.authorize_error_try);
			}
		}
		return result;
	}
}

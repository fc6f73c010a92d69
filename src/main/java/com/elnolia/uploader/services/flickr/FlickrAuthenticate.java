/*
 * Runs a two-leg OAuth 1.0a login for Flickr. With no arguments, authenticate fetches a request
 * token and stores it in requestToken. Given the callback URL, it exchanges that token and the
 * callback's parameters for an access token, then returns the user's id, name and token pair.
 * startAuthorization starts a task with no argument, shouldOverrideUrl starts one with the
 * callback URL, and onAuthStep opens the authorize page between them. requestToken is the only
 * state carried from one leg to the next, so both legs must run on the same instance.
 */
package com.elnolia.uploader.services.flickr;

import oauth.signpost.commonshttp.CommonsHttpOAuthConsumer;
import oauth.signpost.OAuthConsumer;
import oauth.signpost.exception.OAuthException;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.webkit.WebView;

import org.apache.http.client.HttpResponseException;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.services.AuthResult;
import com.elnolia.uploader.services.AuthenticateTask;
import com.elnolia.uploader.services.OAuthActivity;
import com.elnolia.uploader.util.OAuthUtil;
import com.elnolia.uploader.util.Logger;
import com.elnolia.uploader.util.UploadUtils;

import java.io.IOException;
import java.net.MalformedURLException;

public class FlickrAuthenticate extends OAuthActivity
{

	/**
	 * Holds the request token and secret parsed in the first leg; the second leg and onAuthStep
	 * both read it, so it must be filled before either runs.
	 */
	private Bundle requestToken = new Bundle();
	
	
	@Override
	protected AuthResult authenticate(String... params)
	{
		AuthResult result = new AuthResult(this);
		OAuthConsumer provider = new CommonsHttpOAuthConsumer(getString(R.string.flickr_api_key),getString(R.string.flickr_api_secret));
		String response=null;
		Bundle rp = new Bundle();
		if(params==null || params.length==0)
		{			
			try {
				
				// The callback host here is the prefix shouldOverrideUrl watches for, so the two
				// must change together.
				rp.putString("oauth_callback","http://autouploader.example/oauth");
				response = OAuthUtil.signedGet(getString(R.string.flickr_request_token_url),null, rp,provider);
				
				Logger.logDebug(logTag,response);
			} catch (MalformedURLException e1) {
				Logger.logError(logTag, "Error retrieving token", e1);
				result=buildResult(result, true, false, 0, R.string.authorize_error_msg, e1.getMessage());
				return result;
			} 
			catch (HttpResponseException e1) {
				Logger.logError(logTag, "Error retrieving token. Status code=" + e1.getStatusCode(), e1);
				result=buildResult(result, true, false, 0, R.string.authorize_error_msg, e1.getMessage());
				return result;
			}
			catch (IOException e1) {
				Logger.logError(logTag, "Error retrieving token", e1);
				result=buildResult(result, true, false, 0, R.string.authorize_error_try);
				return result;
			} catch (OAuthException e1) {
				Logger.logError(logTag,"Error signing request", e1);
				
				
				result=buildResult(result, true, false, 0, R.string.authorize_error_msg, e1.getMessage());
				return result;
			}
			// A reply without oauth_token, such as an error body from the server, is passed on as
			// the error message.
			if(!response.contains("oauth_token"))
			{
				result=buildResult(result, true, false, 0, R.string.authorize_error_msg, response);
				return result;
			}
			// Step 1 lets onAuthStep open the authorize page with the oauth_token parsed on the
			// next line.
			result.step=1;
			parseParams(response,requestToken);
		}
		else
		{
			// the callback URL carries the verifier in its query
			parseParams(params[0],rp);
			
			// Signs the exchange with the request token and secret kept from the first leg.
			provider.setTokenWithSecret(requestToken.getString("oauth_token"),requestToken.getString("oauth_token_secret"));
			
			try {
				response = OAuthUtil.signedGet(getString(R.string.flickr_access_token_url),null, OAuthUtil.addOAuthParams(rp, getString(R.string.flickr_api_key), null),provider);
				
				Logger.logDebug(logTag,response);
			} catch (MalformedURLException e1) {
				Logger.logError(logTag, "Error retrieving token", e1);
				result=buildResult(result, true, false, 0, R.string.authorize_error_msg, e1.getMessage());
				return result;
			} catch (IOException e1) {
				Logger.logError(logTag, "Error retrieving token", e1);
				result=buildResult(result, true, false, 0, R.string.authorize_error_try);
				return result;
			} catch (OAuthException e1) {
				Logger.logError(logTag,"Error signing request", e1);
				result=buildResult(result, true, false, 0, R.string.authorize_error_msg, e1.getMessage());
				return result;
			}
			if(!response.contains("oauth_token"))
			{
				Logger.logDebug(logTag,"Error retrieving token: " +response);
				result=buildResult(result, true, false, 0, R.string.authorize_error_msg, response);
				return result;
			}
			
			parseParams(response, rp);			
			SparseArray results = new SparseArray();
			
			// Results are keyed by string resource ids; the user id and name are URL-decoded,
			// while the token and secret are stored as received.
			results.put(R.string.flickr_nsid, UploadUtils.urlDecode(rp.getString("user_nsid")));
			
			results.put(R.string.flickr_auth_token, rp.get("oauth_token"));
			
			results.put(R.string.flickr_auth_token_secret, rp.get("oauth_token_secret"));
			
			results.put(R.string.flickr_username, UploadUtils.urlDecode(rp.getString("username")));
			
			result=buildResult(results, R.string.flickr_nsid, (String)results.get(R.string.flickr_username));
		}
		return result;
	}


	@Override
	protected void startAuthorization(Bundle bundle) {
		new AuthenticateTask(this).execute();
	}

	@Override
	protected void onAuthStep(int stage) {
		if(stage==1)
		{
			loadUrl(getString(R.string.flickr_authorize_url,requestToken.getString("oauth_token")));
		}
	}
	
	@Override
	protected boolean shouldOverrideUrl(WebView view, String url) {
		boolean result=false;
		// A match on the callback prefix stops the page load, hides the WebView and runs the
		// second leg with the full URL; returning true marks the URL as handled, and any other URL
		// loads normally.
		if(url.startsWith("http://autouploader.example"))
		{
			result=true;
			view.stopLoading();
			view.setVisibility(View.INVISIBLE);
			new AuthenticateTask(this).execute(url);
		}
		return result;
	}

	@Override
	public String getServiceName() {
		return "Flickr";
	}
	
	@Override
	public String getUploaderClassName()
	{
		return FlickrUploader.class.getName();
	}	
}

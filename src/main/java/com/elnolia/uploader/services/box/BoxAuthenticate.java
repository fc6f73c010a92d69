/*
 * Drives the Box sign-in for an embedded web view through two passes of the same authenticate
 * method. With no URL, it returns step 1, and onAuthStep then loads the authorize page. When the
 * web view reaches the redirect address, shouldOverrideUrl hides the view and runs the task again
 * with that URL. The second pass reads the redirect's parameters and trades them for access and
 * refresh tokens. It then fetches the user's id and name with the new token and returns the
 * collected values keyed by string resource ids.
 */
package com.elnolia.uploader.services.box;

import android.os.Bundle;
import android.util.SparseArray;
import android.view.View;
import android.webkit.WebView;

import com.elnolia.freeuploader.R;
import com.elnolia.uploader.services.AuthResult;
import com.elnolia.uploader.services.AuthenticateTask;
import com.elnolia.uploader.services.OAuthActivity;
import com.elnolia.uploader.util.Logger;
import com.elnolia.uploader.util.OAuthUtil;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class BoxAuthenticate extends OAuthActivity {

	@Override
	protected AuthResult authenticate(String... urls) {
		AuthResult res = new AuthResult(this);
		
		Bundle b = new Bundle();
		
		if (urls == null || urls.length == 0) {
			// No URL means this is the first pass: step 1 makes onAuthStep open the login page
			// instead of exchanging a code.
			res.step = 1;
		}
		else {
			//parse the information from the url
			parseParams(urls[0], b);
			
			//check if there was an error
			if (b.containsKey("error")) {
				// The redirect carried an error from the authorization page, so no token request
				// is made and its description becomes the message.
				res = buildResult(res, true, true, 0, R.string.authorize_error_msg, b.getString("error_description"));
			}
			else {
				//no error, obtain the access token
				
				//build the parameters
				b.putString("grant_type", "authorization_code");
				// The parsed redirect parameters stay in the same bundle, so the token request
				// posts them along with the grant type and the app credentials.
				b.putString("client_id", getString(R.string.box_api_key));
				b.putString("client_secret", getString(R.string.box_client_secret));
				
				String requestRes;
				try {
					requestRes = OAuthUtil.postBundle(getString(R.string.box_token_url), null, null, b);
				}
				catch(IOException ex) {
					Logger.logError(logTag, "Error requesting token", ex);
					// A network failure returns at once, with the exception text as the detail.
					return buildResult(res, true, false, 0, R.string.authorize_error_msg, ex.getLocalizedMessage());
				}
				
				//parse the response
				try {
					JSONObject resObj = new JSONObject(requestRes);
					if (resObj.has("error")) {
						res = buildResult(res, true, true, 0, R.string.authorize_error_msg, resObj.get("error_description"));
					}
					else {
						SparseArray<Object> tmpPrefs = new SparseArray<Object>();
						
						tmpPrefs.put(R.string.box_auth_token, resObj.getString("access_token"));
						tmpPrefs.put(R.string.box_auth_refresh_token, resObj.getString("refresh_token"));
						// Stores an absolute expiry time in milliseconds: for example, expires_in
						// 3600 read at time T gives T + 3,600,000.
						tmpPrefs.put(R.string.box_auth_refresh_token_expires, Long.valueOf(System.currentTimeMillis() + resObj.getInt("expires_in") * 1000));
						
						//get user information
						Bundle hb = new Bundle();
						// The user lookup is authorized with the access token just received, which
						// so far is held only in tmpPrefs.
						hb.putString("Authorization", "Bearer " + resObj.getString("access_token"));
						
						try {
							requestRes = OAuthUtil.getRequest(getString(R.string.box_user_url), hb, null, true);
						}
						catch(IOException ex) {
							Logger.logError(logTag, "Error requesting userinfo", ex);
							return buildResult(res, true, false, 0, R.string.authorize_error_msg, ex.getLocalizedMessage());
						}
						
						resObj = new JSONObject(requestRes);
						
						if (resObj.has("error")) {
							res = buildResult(res, true, true, 0, R.string.authorize_error_msg, resObj.get("error_description"));
						}
						else {
							// The user id joins the tokens so the whole set is returned together,
							// and the display name is passed alongside the user id key.
							tmpPrefs.put(R.string.box_userid, resObj.get("id"));
							
							res = buildResult(
									tmpPrefs,
									R.string.box_userid, resObj.getString("name"));
						}
					}
				}
				catch(JSONException ex) {
					// Malformed JSON in either response ends here, and so does a missing field
					// read with getString, such as access_token.
					res = buildResult(res, false, true, 0, R.string.authorize_error_msg, ex.getMessage());
				}
			}
		}
		//done
		return res;
	}

	@Override
	protected void startAuthorization(Bundle savedInstanceState) {
		//start the authenticate task
		new AuthenticateTask(this).execute();

	}

	@Override
	protected boolean shouldOverrideUrl(WebView view, String url) {
		//check if the url is the redirection
		if (url.startsWith("https://oauth-redirect.example")) {
			// Hiding the view keeps the redirect page out of sight while the token exchange runs,
			// and returning true claims the URL.
			view.setVisibility(View.INVISIBLE);
			//start the authenticate task
			new AuthenticateTask(this).execute(url);
		}
		else {
			// Returning false leaves every other URL to the normal loading path.
			return false;
		}

		return true;
	}

	@Override
	public String getServiceName() {
		return "Box";
	}

	@Override
	protected void onAuthStep(int step) {
		switch(step) {
		case 1:
			//loading login
			String url = getString(R.string.box_authorize_url, getString(R.string.box_api_key));
			loadUrl(url);
			break;
		}

	}

	@Override
	public String getUploaderClassName() {
		return BoxUploader.class.getName();
	}
}
